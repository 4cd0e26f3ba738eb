/*
 * Shows the main_init layout as a BaseActivity. Its detail-view hooks are empty, so changing to or
 * returning from a detail view does nothing here.
 */
package com.dranovan.appoi;

import android.os.Bundle;

import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.common.ListViewTool;

import org.json.JSONObject;

public class MainInitActivity extends BaseActivity {

  @Override
  public void initView(Bundle bundle) {
    setContentView(R.layout.main_init);
  }

  @Override
  public void changeToDetailView(ListViewTool tool, JSONObject data,
      DetailViewParams params) {
  }

  @Override
  public void detailViewReturn(DetailViewParams params) {
  }
}
