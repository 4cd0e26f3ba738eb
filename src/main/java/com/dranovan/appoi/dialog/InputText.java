/*
 * Builds an AlertDialog with one text field seeded from a target TextView; confirming copies the
 * field's text back into that TextView, and cancelling leaves it as it was. init() inflates the
 * layout, fills the field and prepares the builder, while show() adds the icon and the two
 * buttons, then creates and displays the dialog. getBuilder and getTextInput let callers adjust
 * the dialog or the field before show().
 */
package com.dranovan.appoi.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranovan.appoi.R;
import com.dranovan.appoi.common.BaseActivity;

public class InputText {

	private BaseActivity context;
	private TextView destText;
	
	AlertDialog.Builder builder;
	EditText txt_input;
	
	public InputText(BaseActivity context, TextView destText) {
		this.init(context, destText);
	}
	
	/**
	 * 初始化
	 * @param context
	 * @param destText
	 */
	private void init(BaseActivity context, TextView destText){
		this.context = context;
		this.destText = destText;
		
		View dialogView = LayoutInflater.from(this.context).inflate(R.layout.dlg_input_text, null);
		txt_input = (EditText)dialogView.findViewById(R.id.txt_input);
		txt_input.setInputType(InputType.TYPE_CLASS_TEXT );
		// Selecting all on focus lets the first keystroke replace the whole seeded text.
		txt_input.setSelectAllOnFocus(true);//全选
		
		// The target's text is copied once here, so later changes to the target are not picked up
		// by this dialog.
		txt_input.setText(destText.getText());
		
		this.builder = new AlertDialog.Builder(context)
			.setTitle("set text")
			.setView(dialogView);
	}
	
	public EditText getTextInput(){
		return txt_input;
	}
	
	public AlertDialog.Builder getBuilder(){
		return builder;
	}
	
	/**
	 * Each call sets the icon and buttons on the same builder and creates a new dialog from it.
	 */
	public void show(){
		Dialog dialog = this.getBuilder()
		.setIcon(R.drawable.icon_edit)
		.setPositiveButton(R.string.str_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// 更新文本
						destText.setText(txt_input.getText());
						
					}
				})
	
		.setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		
		dialog.show();
	}
	
}
