/*
 * Builds a chat input bar from an inflated layout: a text field, a button that toggles a paged
 * emoticon grid, a send button and an image button. Tapping a grid cell appends an inline image
 * for that emoticon to the field and records its message string in two parallel lists. On send,
 * syncSmiles rebuilds those lists from the image spans still in the text, and each U+FFFC
 * placeholder is swapped for its string before the result goes to whichever listeners are set. The
 * grids sit in a ScrollLayout whose page callback redraws the row of dots below it.
 */
package com.common.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.garrenor.lib.Config;
import com.garrenor.ui.ScrollLayout;
import com.garrenor.yuexinba.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmoticonInputView extends LinearLayout
{
	private Context 				mContext;
	private OnInputViewClickListener 		onInputViewClickListener;
	private OnEmoticonMessageSendListener	onEmoticonMessageSendListener;

	private Button					chat_smile_btn = null;
	private EditText 				chat_content_et = null;
	private Button 					chat_send_btn = null;
	private RelativeLayout 			chat_smile_panel_re = null;
	private ScrollLayout 			chat_smile_st = null;
	private LinearLayout 			layout_smile_bottom = null;		//显示多少页，有点
	private int 					smile_page_count = 0;			//总共有多少页

	/**
	 * Every emoticon in Config.smile_drawable_id gets a cell, and its array index is shared by the
	 * grids, by Config.smile_mes_str and by the page math below.
	 */
	private int 					smile_totalnum = Config.smile_drawable_id.length;
	/**
	 * Cells per page; with seven columns a full page has three rows. It is also used to turn a
	 * clicked in-page position back into a global index.
	 */
	private int 					numOfPage = 21;

	/**
	 * Index k in this list and in smileids_array_int refers to the k-th emoticon image in the
	 * text, in text order; syncSmiles refreshes both before they are read.
	 */
	private ArrayList<String> 		smiles_array_str = null;    //存储目前聊天内容表情符合数组
	private ArrayList<Integer> 		smileids_array_int = null;  //存储目前聊天内容表情图标数组

	public EmoticonInputView(Context context)
	{
		super(context);
		initView(context);
	}

	public EmoticonInputView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public EmoticonInputView(Context context, AttributeSet attrs,int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * 初始化视图
	 * @param context
	 */
	private void initView(Context context)
	{
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.layout_emotion_panel, this);

		chat_smile_btn = findViewById(R.id.chatting_smile_btn);
		chat_send_btn = findViewById(R.id.chatting_send_btn);
		chat_content_et = findViewById(R.id.chatting_content_et);
		chat_smile_panel_re = findViewById( R.id.chatting_smile_panel_re );
		chat_smile_st = findViewById(R.id.chatting_smile_st);
		layout_smile_bottom = findViewById(R.id.layout_smile_bottom);

		// Input type 0 (TYPE_NULL) keeps the field from asking for a text keyboard until it is
		// touched, so the emoticon panel can be used first.
		chat_content_et.setInputType( 0 );
		chat_content_et.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				chat_content_et.setInputType( InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE );

				// The touch is forwarded by hand and then consumed, so the field still takes focus
				// and places the cursor under its new input type.
				chat_content_et.onTouchEvent(event);
				return true;
			}
		} );

		smiles_array_str = new ArrayList<String>();  
		smileids_array_int = new ArrayList<Integer>();  


		// Rounds up so a partial last page still gets a grid. For example, 50 emoticons / 21 =
		// 2.38 gives 3 pages, and the last page holds 8.
		smile_page_count = (int)Math.ceil((double)smile_totalnum/(double)numOfPage);  

		for(int ii=0; ii<smile_page_count; ++ii)
		{
			GridView gridLay = new GridView( mContext );  
			// getSimpleAdapter counts pages from 1, while the ScrollLayout and setCurPage count
			// from 0.
			SimpleAdapter adapter = getSimpleAdapter(ii+1);  
			gridLay.setAdapter(adapter);  
			gridLay.setNumColumns(7);//以后适被图标     
			gridLay.setHorizontalSpacing(8);// 间距         
			gridLay.setVerticalSpacing(10);
			gridLay.setSelector( R.drawable.layout_bage_bg );
			gridLay.setOnItemClickListener(gridListener);  
			chat_smile_st.addView(gridLay);  
		}

		//设置界面切换监听
		chat_smile_st.setPageListener(new ScrollLayout.PageListener()
		{
			@Override
			public void page(int page)  
			{  
				setCurPage(page);  
			}  
		});  

		// Draws the dots once before any scroll so the first page shows as selected.
		setCurPage(0);

		//设置单击事件
		chat_smile_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only VISIBLE and GONE are handled; in any other visibility state a tap changes
				// nothing.
				if(chat_smile_panel_re.getVisibility() == View.VISIBLE)
				{
					chat_smile_panel_re.setVisibility(View.GONE);
					chat_smile_btn.setBackgroundResource(R.drawable.smile_open_btn );
				}
				else if(chat_smile_panel_re.getVisibility() == View.GONE )
				{
					chat_smile_panel_re.setVisibility(View.VISIBLE);
					chat_smile_btn.setBackgroundResource(R.drawable.smile_close_btn );
				} 
			}
		});

		//设置发送单击事件
		chat_send_btn.setOnClickListener(new View.OnClickListener()
		{     
			@Override
			public void onClick(View v)
			{
				// Rebuilds the lists from the spans now in the field, so emoticons removed by
				// backspace no longer shift the mapping.
				syncSmiles();
				String content_str = chat_content_et.getText().toString(); 
				String message_send_str = "";
				int index = 0;      
				for(int ii=0; ii<content_str.length(); ++ii)
				{
					// U+FFFC is the character an inserted image occupies. The index-th one is
					// replaced by the index-th stored string: "hi", an image, then "!" with list
					// [s] gives "hi" + s + "!". A placeholder with no entry left is dropped.
					if(	content_str.charAt( ii ) == 0xfffc )
					{         
						if(index<smiles_array_str.size())
						{           
							message_send_str += smiles_array_str.get(index);
							index++;           
						}                 
					}				
					else	      
					{         
						message_send_str += content_str.charAt( ii );   
					}	  
				}

				if( message_send_str != ""  )
				{
					// Both listeners receive the same string when set. The boolean from onSend is
					// not read, and the field is cleared either way.
					if(onInputViewClickListener != null)
					{
						onInputViewClickListener.onSendBtnClick( message_send_str );
					}
					if (onEmoticonMessageSendListener != null)
					{
						onEmoticonMessageSendListener.onSend(v, message_send_str);
					}

					// Clearing the text also removes its image spans, so the next syncSmiles
					// starts from empty lists.
					chat_content_et.setText("");  
				}
			}  
		});

		ImageView selectIv = findViewById(R.id.upload_iv);
		selectIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (onInputViewClickListener != null)
				{
					onInputViewClickListener.onImageBtnClick();
				}
			}
		});
	}

	/**
	 * 根据表情生成虚拟数据
	 * @param pageid
	 * @return
	 */
	private SimpleAdapter getSimpleAdapter(int pageid) 
	{
		// With pageid counted from 1 and 21 per page, page 2 covers indices 21..41; end is then
		// clamped to the last emoticon.
		int start = (pageid - 1) * numOfPage;
		int end = (numOfPage + (pageid - 1) * numOfPage) - 1;

		if (end > smile_totalnum - 1)
			end = smile_totalnum - 1;
		List<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		for (int i = start; i <= end; i++) 
		{
			map = new HashMap<String, Object>();
			map.put("GRID_VIEW_ID", i + 1);
			map.put("GRID_VIEW_IMG", Config.smile_drawable_id[i]);
			grid.add(map);

		}

		// Only GRID_VIEW_IMG is mapped: SimpleAdapter binds that drawable resource id to the
		// item's image view.
		return new SimpleAdapter(mContext, grid,
				R.layout.grid_img_item,
				new String[] { "GRID_VIEW_IMG" },
				new int[] { R.id.gird_item_img });
	}

	/**
	 * 实现Gridview的点击函数，这里主要为插入图片，插入文字
	 */
	private AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id)
		{
			int curPage = chat_smile_st.getCurScreen();//获得当前的页数
			// Turns the in-page position into a global index, for example cell 3 on page 1
			// (0-based) gives 3 + 21 = 24. This relies on every page before the current one
			// holding exactly numOfPage cells.
			int gridID = position + numOfPage * curPage;
			insertSmile(Config.smile_drawable_id[gridID], Config.smile_mes_str[gridID]);
		}
	};

	/**
	 * 插入表情
	 * @param id 表情
	 * @param smile 表情对应的文字
	 */
	private void insertSmile( int id, String smile ) 
	{
		// Typed text and the images already in the field stay as they are (HTML would fold spaces
		// and newlines and decode entities); only the new image, an img whose src is its drawable
		// resource id, is parsed from HTML and appended.
		syncSmiles();
		// The lists now hold the images already in the text, so the new entry goes after them,
		// keeping both lists in text order.
		smiles_array_str.add( smile );
		smileids_array_int.add( id );

		chat_content_et.getText().append( Html.fromHtml( "<img src='"+id+"'/>",imageGetter, null) );	
		// Moves the cursor to the end so further typing follows the new image.
		chat_content_et.setSelection(chat_content_et.getText().toString().length());
	}

	/**
	 * 按输入框里现有的表情图片（文中顺序）重建两个列表：退格删掉或发送后清掉的表情不再占位
	 */
	private void syncSmiles()
	{
		Editable text = chat_content_et.getText();
		smiles_array_str.clear();
		smileids_array_int.clear();
		for(int ii=0; ii<text.length(); ++ii)
		{
			// A character counts only if it is U+FFFC and carries an ImageSpan. Its source is the
			// drawable id that insertSmile wrote into the img tag.
			ImageSpan[] spans = text.getSpans(ii, ii + 1, ImageSpan.class);
			if(text.charAt( ii ) != 0xfffc || spans.length == 0)
			{
				continue;
			}
			// parseInt throws if a source is not numeric. Ids not found in Config are skipped, so
			// the lists can end up shorter than the number of placeholders.
			int id = Integer.parseInt(spans[0].getSource());
			for(int k=0; k<Config.smile_drawable_id.length; ++k)
			{
				if(Config.smile_drawable_id[k] == id)
				{
					smiles_array_str.add(Config.smile_mes_str[k]);
					smileids_array_int.add(id);
					break;
				}
			}
		}
	}

	/** 
	 * 初始化html界面
	 */   
	Html.ImageGetter imageGetter = new Html.ImageGetter() 
	{  
		@Override  
		public Drawable getDrawable(String source) 
		{  
			if (source == null)  
			{
				return null;  
			}     

			// source is the drawable resource id from insertSmile's img tag, not an index into
			// Config.
			int id  = Integer.parseInt(source);
			Drawable d = getResources().getDrawable( id );      
			if( d == null )
			{
				return null;
			}
			else 
			{
				// The image is drawn at two thirds of its intrinsic size in integer math, for
				// example 60x60 becomes 40x40 and 50 becomes 33.
				d.setBounds(0, 0, d.getIntrinsicWidth()*2/3, d.getIntrinsicHeight()*2/3); //此处到底用哪一种，自己尝试。    
			}
			return d;      
		}
	};  

	/**
	 * 设置当前哪一页被选中
	 * @param page
	 */
	private void setCurPage(int page)
 	{
		// All dots are rebuilt on each call. Each ImageView's id equals its page index, and only
		// the one matching page gets the selected background.
		layout_smile_bottom.removeAllViews();  

		for (int ii = 0; ii < smile_page_count; ii++)
		{  
			ImageView imgCur = new ImageView(mContext);  
			imgCur.setBackgroundResource(R.drawable.bg_img_item);  
			imgCur.setId(ii);
			
			if(imgCur.getId()== page)
			{
				imgCur.setBackgroundResource(R.drawable.bg_img_item_true);  //设置当前页的图片选中
			}
			layout_smile_bottom.addView(imgCur);  
		 }    
	}

	/**
	 * 点击空白处隐藏虚拟键盘
	 */
	public void hideKeyboard()
	{
		// Drops focus, then asks the InputMethodManager to hide the keyboard bound to the field's
		// window token.
		chat_content_et.clearFocus();

		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chat_content_et.getWindowToken(), 0);
	}

	public void setOnInputViewClickListener(OnInputViewClickListener onInputViewClickListener)
	{
		this.onInputViewClickListener = onInputViewClickListener;
	}

	public interface OnInputViewClickListener
	{
		/**
		 * 发送按钮点击事件
		 */
		public void onSendBtnClick(String chatContent);

		/**
		 * 消息中插入图片按钮点击事件
		 */
		public void onImageBtnClick();
	}

	/**
	 * 表情面板是否显示
	 * @return
	 */
	public boolean isEmoticonPanelVisible()
	{
		boolean ret = false;

		if(chat_smile_panel_re.getVisibility() == View.VISIBLE)
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * 隐藏表情面板
	 */
	public void hideEmoticonPanel()
	{
		chat_smile_panel_re.setVisibility(View.GONE);

		chat_smile_btn.setBackgroundResource(R.drawable.smile_open_btn );
	}

	public void setPicViewVisible(boolean visible)
	{
		// Looks up the same view that initView wired to onImageBtnClick.
		findViewById(R.id.upload_iv).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setHint(String hint)
	{
		chat_content_et.setHint(hint);
	}

	public void setOnEmoticonMessageSendListener(OnEmoticonMessageSendListener listener)
	{
		onEmoticonMessageSendListener = listener;
	}

	public interface OnEmoticonMessageSendListener
	{
		/**
		 * @return 是否已发出
		 */
		boolean onSend(View view, String message);
	}

	/**
	 * 让输入框获得焦点并弹出软键盘
	 */
	public void showInputMethod()
	{
		// Restores the text input type first, since the field starts with type 0 until touched.
		chat_content_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		chat_content_et.requestFocus();
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(chat_content_et, 0);
	}

	public void hideInputMethod()
	{
		hideKeyboard();
	}

	public void hidePicker()
	{
		hideEmoticonPanel();
	}

}
