package com.oblefen.clonecameraplaystore.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.oblefen.clonecameraplaystore.CCTextView;
import com.oblefen.clonecameraplaystore.R;

public class PopupDialog extends RelativeLayout {

	/**********************************************************************
	 * Variable Definition
	 **********************************************************************/	
	/** 다이얼로그 제목 */
	CCTextView _titleView = null;
	/** 다이얼로그 내용 */
	CCTextView _textView = null;
	
	/** 예 버튼 */
	ImageButton _btnYes = null;
	
	/** 아니오 버튼 */
	ImageButton _btnNo = null;
	
	/** 다이얼로그 버튼 이벤트 리스너 */
	PopupDialogListener _btnListener = null;
	
	
	
	/** 
	 * 클래스 생성자
	 * @param context - 구성요소
	 */
	public PopupDialog(Context context) {
		
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
	        inflater.inflate(R.layout.popup_dialog, this);
        }
        initialize();
	}

	
	
	/** 
	 * 클래스 생성자
	 * @param context - 구성요소
	 * @param attrs - 속성
	 */
	public PopupDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
	        inflater.inflate(R.layout.popup_dialog, this);
        }
        initialize();
	}

	
	
	/** 
	 * 클래스 생성자
	 * @param context - 구성요소
	 * @param attrs - 속성
	 * @param defStyle - 디폴트 스타일
	 */
	public PopupDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
	        inflater.inflate(R.layout.popup_dialog, this);
        }
        initialize();
	}

	
	
	/**
	 * 다이얼로그 닫기
	 */
	public void dismiss(){
		
		ViewGroup vg = (ViewGroup)this.getParent();
		vg.removeView(this);
	}
	
	
	
	/**
	 * 다이얼로그 텍스트 설정
	 * @param text - 설정할 텍스트 값
	 * @param title - 타이틀 명칭
	 */
	public void setText(String text, String title){
		
		_textView.setText(text);
		_titleView.setText(title);
	}
	
	
	
	/**
	 * 다이얼로그 버튼 리스너 설정
	 * @param savePopupListener - 다이얼로그 버튼 리스너
	 */
	public void setListener(PopupDialogListener savePopupListener) {

		_btnListener = savePopupListener;
	}


	
	/**
	 * 초기화
	 */
	private void initialize(){
		
		_btnYes = (ImageButton)findViewById(R.id.popup_yes_btn);
		_btnNo = (ImageButton)findViewById(R.id.popup_no_btn);
		_textView = (CCTextView)findViewById(R.id.popup_text);
		_titleView = (CCTextView)findViewById(R.id.popup_title);
		
		OnClickListener btnListener = new OnClickListener(){

			@Override
			public void onClick(View arg0) {

				if(_btnListener != null){
					if(arg0 == _btnYes){
						_btnListener.onYesBtnClicked(arg0);
					}else if(arg0 == _btnNo){
						_btnListener.onNoBtnClicked(arg0);
					}
				}
			}
		};
		
		_btnYes.setOnClickListener(btnListener);
		_btnNo.setOnClickListener(btnListener);
	}
}
