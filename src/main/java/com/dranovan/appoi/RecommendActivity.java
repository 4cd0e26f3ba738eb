/*
 * Shows four recommendation lists (TV, music, movie, sports) behind toggle tabs, and a detail page
 * for a picked item. initView builds one list wrapper per ListView and wires the refresh and tab
 * buttons. A tab click swaps the list shown in vfListView, and the first visit to a list loads it.
 * lastClickTab records the current tab: the refresh button, startLoading and detailViewReturn all
 * use it to choose the one list they act on. changeToDetailView and detailViewReturn flip vfMain
 * between the list area and the detail page.
 */
package com.dranovan.appoi;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.recommend.DetailView;
import com.dranovan.appoi.recommend.MovieListView;
import com.dranovan.appoi.recommend.MusicListView;
import com.dranovan.appoi.recommend.SportsListView;
import com.dranovan.appoi.recommend.TvListView;

import org.json.JSONObject;

public class RecommendActivity extends BaseActivity {

	/**
	 * Child positions in vfMain: 0 is the list area and 1 is the detail view, so they must follow
	 * the order of those children in the layout.
	 */
	public static final int VIEW_MAIN_FIEXED_INDEX_LISTVIEW = 0;
	public static final int VIEW_MAIN_FIEXED_INDEX_DETAIL = 1;
	
	/**
	 * Child positions in vfListView that each tab passes to setDisplayedChild; they must match the
	 * order of the four ListViews in the layout.
	 */
	public static final int VIEW_FIXED_INDEX_TV = 0;
	public static final int VIEW_FIXED_INDEX_MUSIC = 1;
	public static final int VIEW_FIXED_INDEX_MOVIE = 2;
	public static final int VIEW_FIXED_INDEX_SPORTS = 3;
	
	
	ViewFlipper vfMain;
	ViewFlipper vfListView;
	View listView;
	View detailView;
	
	Button btnRefresh;
	
	ToggleButton btnTv, btnMusic, btnMovie, btnSports;
	/**
	 * The currently selected tab. It is compared with each of the four buttons, so only the list
	 * behind the matching button is refreshed or loaded.
	 */
	ToggleButton lastClickTab;

	TvListView tv;
	MusicListView music;
	MovieListView movie;
	SportsListView sports;
	
	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.recommend);

		vfMain = (ViewFlipper)this.findViewById(R.id.vfMain);
		
		listView = this.findViewById(R.id.listView);
		detailView = this.findViewById(R.id.detailView);
		

		tv = new TvListView(this, (ListView) findViewById(R.id.listviewTv));
		music = new MusicListView(this, (ListView) findViewById(R.id.listviewMusic));
		movie = new MovieListView(this, (ListView) findViewById(R.id.listviewMovie));
		sports = new SportsListView(this, (ListView) findViewById(R.id.listviewSports));
		
		// initTabButton assigns btnTv and the other tab fields, so it must run before lastClickTab
		// = btnTv below, or lastClickTab would be null.
		initRefreshButton();
		initTabButton();
		vfListView = (ViewFlipper)this.findViewById(R.id.vfListView);
		// Every tab switch slides the new list in from the left and the old one out to the right.
		vfListView.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left));
		vfListView.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.slide_out_right));

		lastClickTab = btnTv;
		// TV is the first tab, checked in initTabButton, and its list loads right away; the other
		// lists wait until their tab is first chosen.
		tv.refresh();
	}
	
	private void initRefreshButton(){
		btnRefresh = (Button)this.findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();				
			}
		});
	}
	
	/**
	 * Reloads the current tab's list whether or not it has loaded before. It is used by the
	 * refresh button and by detailViewReturn.
	 */
	private void refresh(){
		if(btnTv.equals(lastClickTab)){
			tv.refresh();
		}
		
		if(btnMusic.equals(lastClickTab)){
			music.refresh();
		}
		
		if(btnMovie.equals(lastClickTab)){
			movie.refresh();
		}

		if(btnSports.equals(lastClickTab)){
			sports.refresh();
		}
	}
	
	/**
	 * Loads the current tab's list only if it has not started yet. For example, the first visit to
	 * Music calls music.refresh(); later visits keep the list as it is.
	 */
	private void startLoading(){
		if(btnTv.equals(lastClickTab)){
			if(!tv.isStarted()){
				tv.refresh();
			}
		}
		if(btnMusic.equals(lastClickTab)){
			if(!music.isStarted()){
				music.refresh();
			}
		}
		if(btnMovie.equals(lastClickTab)){
			if(!movie.isStarted()){
				movie.refresh();
			}
		}
		if(btnSports.equals(lastClickTab)){
			if(!sports.isStarted()){
				sports.refresh();
			}
		}
	}
	
	private void initTabButton(){
		btnTv = (ToggleButton)this.findViewById(R.id.btnTv);
		btnMusic = (ToggleButton)this.findViewById(R.id.btnMusic);
		btnMovie = (ToggleButton)this.findViewById(R.id.btnMovie);
		btnSports = (ToggleButton)this.findViewById(R.id.btnSports);
		
		btnTv.setChecked(true);
		
		btnTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on a ToggleButton flips its own state, so setChecked(true) turns it back
				// on; clicking the active tab again leaves it checked.
				lastClickTab = btnTv;
				lastClickTab.setChecked(true);
				// Compares the flipper's current child with the wrapper's list view; if they
				// match, this tab is already shown and nothing more runs.
				if(vfListView.getCurrentView().equals(tv.getListView()) == false ){
					// Unchecks the other three tabs so that only one tab looks selected.
					btnMusic.setChecked(false);
					btnMovie.setChecked(false);
					btnSports.setChecked(false);
					vfListView.setDisplayedChild(VIEW_FIXED_INDEX_TV);
					startLoading();
				}
			}
		});
		
		// Same steps as the TV tab, for the music list at child 1.
		btnMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastClickTab = btnMusic;
				lastClickTab.setChecked(true);
				if(vfListView.getCurrentView().equals(music.getListView()) == false){
					btnTv.setChecked(false);
					btnMovie.setChecked(false);
					btnSports.setChecked(false);
					vfListView.setDisplayedChild(VIEW_FIXED_INDEX_MUSIC);
					startLoading();
				}
				
			}
		});
		
		// Same steps as the TV tab, for the movie list at child 2.
		btnMovie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastClickTab = btnMovie;
				lastClickTab.setChecked(true);
				if(vfListView.getCurrentView().equals(movie.getListView()) == false){
					btnMusic.setChecked(false);
					btnTv.setChecked(false);
					btnSports.setChecked(false);
					vfListView.setDisplayedChild(VIEW_FIXED_INDEX_MOVIE);
					startLoading();
				}
				

			}
		});

		// Same steps as the TV tab, for the sports list at child 3.
		btnSports.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastClickTab = btnSports;
				lastClickTab.setChecked(true);
				if(vfListView.getCurrentView().equals(sports.getListView()) == false){
					btnMusic.setChecked(false);
					btnMovie.setChecked(false);
					btnTv.setChecked(false);
					vfListView.setDisplayedChild(VIEW_FIXED_INDEX_SPORTS);
					startLoading();
				}
			}
		});
	
	
	}
	
	/**
	 * Maps the source list to the DetailView kind of its Model type (TV, music, movie, sports), as
	 * TimelineActivity does. Any other source leaves the view unchanged.
	 */
	@Override
	public void changeToDetailView(ListViewTool fromTool, JSONObject selectedData, DetailViewParams detailViewParams) {

		//Detail Viewに表示
		if(fromTool instanceof TvListView){
			// showDetail fills detailView with the selected row; only then does vfMain flip to the
			// detail page.
			new DetailView().showDetail(this, Model.TYPE_RECOMMEND_TV, detailView, selectedData, detailViewParams);
			vfMain.setDisplayedChild(VIEW_MAIN_FIEXED_INDEX_DETAIL);
		}
		
		if(fromTool instanceof MusicListView){
			new DetailView().showDetail(this, Model.TYPE_RECOMMEND_MUSIC, detailView, selectedData, detailViewParams);
			vfMain.setDisplayedChild(VIEW_MAIN_FIEXED_INDEX_DETAIL);
		}
			
		if(fromTool instanceof MovieListView){
			new DetailView().showDetail(this, Model.TYPE_RECOMMEND_MOVIE, detailView, selectedData, detailViewParams);
			vfMain.setDisplayedChild(VIEW_MAIN_FIEXED_INDEX_DETAIL);
		}
			
		if(fromTool instanceof SportsListView){
			new DetailView().showDetail(this, Model.TYPE_RECOMMEND_SPORTS, detailView, selectedData, detailViewParams);
			vfMain.setDisplayedChild(VIEW_MAIN_FIEXED_INDEX_DETAIL);
		}
	}

	@Override
	public void detailViewReturn(DetailViewParams detailViewParams) {
		// Returns to the list area and, only when the detail page set isRefreshList, reloads the
		// current tab's list.
		vfMain.setDisplayedChild(VIEW_MAIN_FIEXED_INDEX_LISTVIEW);
		if(detailViewParams.isRefreshList){
			this.refresh();
		}
	}

	
}
