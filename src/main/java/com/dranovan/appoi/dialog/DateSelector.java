/*
 * Builds an AlertDialog whose single numeric field edits a date, a time or a date-time as a
 * fixed-length digit string (yyyyMMdd, HHmm or yyyyMMddHHmm) in overwrite mode. The field starts
 * from the target TextView's text if it parses in the matching display pattern, or else from the
 * current moment. A TextWatcher turns each single-digit insert into an overwrite, checks the
 * affected part, then clamps or rejects it, keeping the year, month, day, hour and minute fields
 * in step. On confirm, show() writes those fields back to the target TextView with separators.
 */
package com.dranovan.appoi.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranovan.appoi.R;
import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.tool.DateTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSelector {

	public final static int TYPE_DATE = 0;
	public final static int TYPE_TIME = 1;
	public final static int TYPE_DATE_TIME = 2;
	
	private String year;
	private String month;
	private String day;
	private String hour;
	private String minute;
	
	private int type = TYPE_DATE;
	private BaseActivity context;
	private TextView destText;
	
	AlertDialog.Builder builder;
	
	public DateSelector(BaseActivity context, TextView destText) {
		this.init(context, destText, TYPE_DATE);
	}
	
	public DateSelector(BaseActivity context, TextView destText, int type) {
		this.type = type;
		this.init(context, destText, type);
	}
	
	private int getType(){
		return type;
	}
	/**
	 * Digit count of the edited string: 8 for yyyyMMdd, 4 for HHmm, 12 for yyyyMMddHHmm.
	 */
	private int getLength(){
		int len = 8;
		switch(type){
		case TYPE_TIME:
			len = 4;
			break;
		case TYPE_DATE_TIME:
			len = 12;
			break;
		}
		return len;
	}
	
	/**
	 * Display pattern used both to test the target's text and to format the current time as a
	 * fallback.
	 */
	private String getFormartText(){
		String format = "yyyy/MM/dd";
		switch(type){
		case TYPE_TIME:
			format = "HH:mm";
			break;
		case TYPE_DATE_TIME:
			format = "yyyy/MM/dd HH:mm";
			break;
		}
		return format;
	}
	
	private SimpleDateFormat getFormat(){
		return new SimpleDateFormat(getFormartText());
	}
	
	/**
	 * 取得默认的日期或时间
	 * @param txt_date
	 */
	private void initDateText(EditText txt_date){
		String defaultText = destText.getText().toString().trim();
		
		try {
			// Only success or failure matters here; on failure the current moment is formatted in
			// the same pattern.
			getFormat().parse(defaultText);
		} catch (ParseException e) {
			Date date = new Date();
			defaultText = getFormat().format(date);
		}
		// Removing separators turns the display form, such as yyyy/MM/dd HH:mm, into the bare
		// yyyyMMddHHmm digits that setDateString and the watcher work on.
		defaultText = defaultText.replace("/", "").replace(" ", "").replace(":", "");
		this.setDateString(defaultText);
		txt_date.setText(defaultText);
	}
	
	/**
	 * Slices at fixed offsets, so txt_str must be at least getLength() long; the hour starts at 0
	 * for a time and at 8 after the date otherwise.
	 */
	private void setDateString( String txt_str ) {
		if (this.type == TYPE_DATE || this.type == TYPE_DATE_TIME){
			this.year = txt_str.substring(0, 4);
			this.month = txt_str.substring(4, 6);
			this.day = txt_str.substring(6, 8);
		}
		if (this.type == TYPE_TIME || this.type == TYPE_DATE_TIME){
			int _sH = type == TYPE_TIME ? 0 : 8;
			int _sM = _sH + 2;
			this.hour = txt_str.substring(_sH, _sH + 2);
			this.minute = txt_str.substring(_sM, _sM + 2);
		}
	}
	
	/**
	 * 初始化
	 * @param context
	 * @param destText
	 */
	private void init(BaseActivity context, TextView destText, int type){
		this.type = type;
		// Unknown type values fall back to a plain date.
		if (this.type != TYPE_DATE && this.type != TYPE_TIME && this.type != TYPE_DATE_TIME){
			this.type = TYPE_DATE;
		}
		this.context = context;
		this.destText = destText;
		View dialogView = LayoutInflater.from(this.context).inflate(R.layout.dlg_date_selector, null);
		final EditText txt_date = (EditText)dialogView.findViewById(R.id.txt_date);
		txt_date.setInputType(InputType.TYPE_CLASS_NUMBER);
		txt_date.setSelectAllOnFocus(false);
		
		//取得日期
		this.initDateText(txt_date);
		
		// Captured so the watcher works with the normalised type and its length.
		final int _type = this.type; 
		final int _len = this.getLength();
		
		txt_date.addTextChangedListener(new TextWatcher() {
			//数字
	        private String digits = "0123456789";
	        // Text before each change, restored whenever an edit is refused.
	        private String temp ="";
	        
	        @Override
	        public void afterTextChanged(Editable arg0) {
	            
	        }
	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	            temp = s.toString();
	        }
	        
	        /**
	         * 判断是否数字
	         * @param str
	         * @return
	         */
	        private boolean isDigits(String str){
	            for (int i = 0; i < str.length(); i++){
	                if (digits.indexOf(str.charAt(i)) < 0) { return false; }
	            }
	            return true;
	        }
	        
	        private void setText(String text, int postion){
	            txt_date.setText(text);
	            txt_date.setSelection(postion, postion);
	        }
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	            String str = s.toString();
	            
	            // A length equal to the target comes from the watcher's own setText firing this
	            // event again, and it is left alone.
	            if (str.length() == DateSelector.this.getLength() ) {
	                
	            }else if (str.length() != DateSelector.this.getLength() + 1) {
	            	setText(temp, start);
	            } else{
	                String newStrPart = str.substring(start, start + count);
	                // A digit typed after the last one has no digit to overwrite and is refused.
	                if (!isDigits(newStrPart) || start >= _len) {
	                	setText(temp, start);
	                    return;
	                }
	                
	                // Overwrite step: the typed digit at start stays and the old digit after it is
	                // dropped; for example, typing 9 at position 2 of 12345678 gives 129345678,
	                // then 12945678.
	                str = str.substring(0, start + 1) + str.substring(start + 2);
	                
	                StringBuilder result = new StringBuilder();
	                if (str.length() != _len) {
	                	setText(temp, start);
	                    return;
	                }
	                
	                setDateString(str);
	                if (_type == TYPE_DATE || _type == TYPE_DATE_TIME) {
	                	// Year digits: any value from 1000 to 9999 passes, and comparing as text
	                	// works because both sides have four digits.
	                	if (start >= 0 && start < 4){// year
	            			if ( year.compareTo("1000") < 0 || year.compareTo("9999") > 0){
	            				setText(temp, start);
			                    return;
	            			}
	            		}else if ( start == 4 || start == 5){// month
	                		// Typing 1 as the month's first digit can give 13 to 19, which becomes
	                		// 10 rather than being refused, and 00 becomes 01.
	                		if (start == 4 && month.startsWith("1") && month.compareTo("12") > 0){
	                			month = "10";
	                		}
	                		if (month.equals("00")){
	                			month = "01";
	                		}
	                		if ( month.compareTo("01") < 0 || month.compareTo("12") > 0){
	                			setText(temp, start);
			                    return;
	                		}
	                		// A month change clips the day to the day-count string DateTool gives
	                		// for that year and month.
	                		String dayEnd = DateTool.getDayCountString(Integer.parseInt(year), Integer.parseInt(month));
	                		if ( day.compareTo(dayEnd) > 0 ){
	                			day = dayEnd;
	                		}
	                	}
	                	
	                	String dayEnd = DateTool.getDayCountString(Integer.parseInt(year), Integer.parseInt(month));
	                	// When the day's first digit is typed, 00 becomes 01, and a day above the
	                	// month's last day that shares its first digit is cut to that last day, so
	                	// 39 becomes 30 if dayEnd is 30.
	                	if (start == 6){// day
	                		if (day.equals("00")){
	                			day = "01";
	                		}else if (day.startsWith( dayEnd.substring(0, 1) ) && day.compareTo(dayEnd) > 0 ){
	                			day = dayEnd;
	                		}
	                	}
	                	
	                	// Every date edit ends with this range check, so a change to the year or
	                	// to the day's second digit can still be refused.
	                	if ( day.compareTo("01") < 0 || day.compareTo(dayEnd) > 0 ){
	            			setText(temp, start);
		                    return;
	            		}
	                	
	                	// date
	                	result.append(year);
	                    result.append(month);
	                    result.append(day);
	                }
	                if (_type == TYPE_TIME || _type == TYPE_DATE_TIME) {
	                    // time
	                	int _sH = _type == TYPE_TIME ? 0 : 8;
	                	int _sM = _sH + 2;
	                	// Hour and minute are read again from the edited string, the same slices
	                	// setDateString took.
	                	hour = str.substring(_sH, _sH + 2);
	                	minute = str.substring(_sM, _sM + 2);
	                	
	                	if ( start == _sH || start == _sH + 1 ) { // hour
	                		// As with the month, 24 to 29 typed at the hour's first digit becomes
	                		// 20.
	                		if (start == _sH && hour.startsWith("2") && hour.compareTo("23") > 0){
	                			hour = "20";
	                		}
	                		if ( hour.compareTo("00") < 0 || hour.compareTo("23") > 0 ){
	                			setText(temp, start);
			                    return;
	                    	}
	                	}else if ( start == _sM || start == _sM + 1 ){ // minute
	                		if ( minute.compareTo("00") < 0 || minute.compareTo("59") > 0 ){
	                			setText(temp, start);
			                    return;
	                    	}
	                	}
	                    result.append(hour);
	                    result.append(minute);
	                }
	                
	                // Rewrites the field from the checked parts and puts the cursor after the
	                // typed digit; this re-fires onTextChanged at full length, which is ignored.
	                setText(result.toString(), start + 1);
	            }
	        }
	    });
		
		this.builder = new AlertDialog.Builder(context)
			.setTitle("set date")
			.setView(dialogView);
		
		//焦点移至首部
		txt_date.setSelection(0,0);
	}
	
	/**
	 * Lets callers change the dialog before show() adds the icon and buttons to this same builder.
	 */
	public AlertDialog.Builder getBuilder(){
		return builder;
	}
	
	public void show(){
		Dialog dialog = this.getBuilder()
		.setIcon(R.drawable.icon_time)
		.setPositiveButton(R.string.str_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// 更新日期
						int type = getType();
						// Writes the fields back in the pattern getFormat parses, so reopening
						// starts from this value.
						if (type == TYPE_DATE){
							destText.setText(year + "/" + month + "/" + day);
						}else if (type == TYPE_TIME){
							destText.setText(hour + ":" + minute);
						}else{
							destText.setText(year + "/" + month + "/" + day + " " + hour + ":" + minute);
						}
						
					}
				})
	
		.setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
					// Cancel leaves the target text unchanged, though the year, month, day, hour
					// and minute fields keep the edited values.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		
		dialog.show();
	}
	
}
