/*
 * Static helpers that turn chat text into styled, tappable text. getRealEmojiText overlays
 * "/smile" plus two digits with an emoticon image. getherHyperLink marks long digit runs and web
 * URLs, and recognizeHyperlink replaces inline a tags with their title plus a link span.
 * TextURLSpan sends the two custom schemes matched by isJumpUrl to an ACTION_VIEW intent and every
 * other URL to an in-app web page.
 */
package com.garrenor.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;

import com.garrenor.yuexinba.CommonActivity;
import com.garrenor.yuexinba.SwitchPage;
import com.garrenor.yuexinba.YueApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatUtils
{

    /**
     * Each "/smile" has its next two characters read as an index into Config.smile_drawable_id;
     * "a/smile07" puts an image over the 8 characters at 1..8. spanStr is created from msg only
     * when a marker fits, so with none the argument comes back unchanged, possibly null.
     */
    public static SpannableString getRealEmojiText(String msg, SpannableString spanStr,float density,Context context)
    {
        int start = 0;
        int pos = 0;
        while( pos!=-1 )
        {
            pos = msg.indexOf( "/smile", start );
            if(pos>=0){
                // A marker with fewer than two characters after it ends the whole scan.
                if( pos+8 > msg.length() )
                {
                    break;
                }
                if( spanStr == null )
                {
                    spanStr = new SpannableString(msg);
                }
                // getDrawable catches every failure, so a non-numeric or out-of-range pair gives
                // null and the marker stays as plain text.
                String smileNum = msg.substring( pos+6, pos+8); // 用于找到表情对应的Res资源ID
                Drawable drawable = getDrawable( smileNum,context, density );
                if( drawable != null )
                {
                    spanStr.setSpan(new ImageSpan( drawable ), pos, pos+8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                }
                // Resumes after the 8-character marker whether or not an image was set.
                start = pos+8;
            }

        }
        return spanStr;
    }
    
    /**
     * 链接超链接
     * 
     * @param text
     * @return
     */
    public final static CharSequence getherHyperLink(CharSequence text)
    {
    	SpannableString ss = new SpannableString(text);
        // Five or more digits in a row; runs longer than 16 get no span.
        Pattern numberPattern = Pattern.compile("\\d{5,}");
        Matcher numberMatcher = numberPattern.matcher(text);   //添加数字链接
        while (numberMatcher.find()) 
        {
        	int start = numberMatcher.start();
    		int end = numberMatcher.end();
    		//数字链接长度不超过16位
    		if ((end - start) <= 16) {
    			String numberUrl = text.toString().substring(start, end);
    			ss.setSpan(new NumberSpan(numberUrl), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    		}
        }
        
    	// Matching runs on a lower-cased copy, but the offsets are used to cut the original text,
    	// so the link keeps its case.
    	Matcher m = Patterns.WEB_URL.matcher(text.toString().toLowerCase());      //添加web链接 
    	while (m.find()) {

    		int start = m.start();
    		int end = m.end();
    		
    		// A digit span inside a URL, such as a path ending /12345678, is removed so only the
    		// URL span remains.
    		NumberSpan[] ns = ss.getSpans(start, end, NumberSpan.class);
    		//如果超链接范围内存在数字超链接，则删除数字超链接，保留完整超链接
    		for(NumberSpan numberSpan : ns){
    			ss.removeSpan(numberSpan);
    		}
    		
    		String url = text.toString().substring(start, end);
    		String fragment = null;
    		
    		// A "#" fragment after the first character is kept aside and re-appended after
    		// guessUrl, for links outside the two custom schemes.
    		int fIndex = url.lastIndexOf("#");
    		if (fIndex > 0) {
    			fragment = url.substring(fIndex);
    		}
    		
    		String linkedUrl = url;
    		
    		if (!isJumpUrl(linkedUrl)) {
    			linkedUrl = URLUtil.guessUrl(url);
    			if (fragment != null) {
    				linkedUrl += fragment;
    			}
    		}
    		
    		ss.setSpan(new TextURLSpan(linkedUrl), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	
    	return ss;
    }
    /**
     * Keeps the digit run as a URLSpan but gives click and drawing empty bodies, so it opens
     * nothing and leaves the text's look unchanged.
     */
    private static class NumberSpan extends URLSpan{
    	public NumberSpan(String url) {
			super(url);
		}
    	@Override
    	public void onClick(View widget) {}
    	@Override
    	public void updateDrawState(TextPaint ds) {}
    }

    /**
     * For each non-greedy "<a ... /a>" match, it looks for a title between ">" and "</a>" and an
     * href with its quotes stripped. "<a href='u'>go</a>" becomes "go" linked to u. Tags lacking
     * either part are skipped past unchanged.
     */
    public CharSequence recognizeHyperlink(CharSequence text) 
    {  
    	SpannableStringBuilder ss = new SpannableStringBuilder(text);
    	String regex = "<a.*?/a>";      //a标签过滤正则  
    	Pattern pattern = Pattern.compile(regex);         //使用正则表达式匹配a标签  
    	Matcher matcher = pattern.matcher(ss);  
    	int start = 0;  
    	while (matcher.find(start)) {  
    		String regex_title = ">.*?</a>";
    		String regex_href = "href=.*?>";  
    		String title = null;  
    		String linkedUrl  = null; 
    		
    		
    		Pattern pattern_title = Pattern.compile(regex_title);  
    		Matcher matcher_title = pattern_title.matcher(matcher.group());  
    		while(matcher_title.find()) {  
    			title = matcher_title.group().replaceAll(">|</a>", "");  
    		}
    			
    		Pattern pattern_href =  Pattern.compile(regex_href);  
    		Matcher matcher_href = pattern_href.matcher(matcher.group());  
    		while (matcher_href.find()) {  
    			linkedUrl = matcher_href.group().replaceAll("href=|>|[\"']", "");  
    		}
    		
    		if (title != null && linkedUrl != null) {
    			ss.replace(matcher.start(), matcher.end(), title);  
        		// matcher.start() still holds the tag's old start, which is now where the title
        		// begins. The matcher is then rebuilt on the edited builder and resumed after the
        		// title.
        		ss.setSpan(new TextURLSpan(linkedUrl), matcher.start(), matcher.start() + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
        		start = matcher.start() + title.length();
        		matcher = pattern.matcher(ss);
        		matcher.reset();
			} else {
				// 跳过无法解析的a标签
				start = matcher.end();
			}
 
    	}  
    	return ss;  
    }
    
    
    /**
     * Decides once, in the constructor, whether the target uses a custom scheme; that choice
     * drives both the click route and the underline.
     */
    public static class TextURLSpan extends ClickableSpan {
    	String text;
    	boolean isJumpUrl = false;
    	public TextURLSpan(String text) {
    		this.text = text;
    		isJumpUrl = isJumpUrl(text);
        }
    	
    	private boolean isPressed;

		/**
		 * Can only modify the link text span(select&unselect state)
		 * 
		 * @param isSelected
		 */
    	public void setPressed(boolean isSelected) {
    		this.isPressed = isSelected;
    	}

    	public boolean isPressed() {

    		return isPressed;
    	}

    	@Override
    	public void onClick(View widget) {
    		try {
    			// Any failure while opening, including a null top activity, is caught and ignored.
    			CommonActivity topActivity = YueApplication.getTopActivity();
    			if (isJumpUrl) {
    				Uri uri = Uri.parse(text);  
    				Intent it = new Intent(Intent.ACTION_VIEW, uri);  
    				topActivity.startActivity(it);  
				} else {
					SwitchPage.gotoWebView(topActivity, text);
				}
    		} catch (Throwable tr) {
    			
    		}
    	}

    	@Override
    	public void updateDrawState(TextPaint ds) {
    		ds.setColor(ds.linkColor);
    		ds.setUnderlineText(isJumpUrl);
    		// A pressed span gets an opaque grey background; otherwise the background is fully
    		// transparent.
    		ds.bgColor = isPressed ? Color.parseColor("#FFC6C6C6") : 0x00000000;
    	}
    }
    
    
    public static Drawable getDrawable(String source,Context context,float density) {

		if (source == null)
			return null;

		Drawable d = null;
		try 
		{
			int id = Integer.parseInt(source);
			// source is an index into Config.smile_drawable_id, not a resource id. Bounds are
			// scaled by density, for example 20 x 1.5 gives 30, and any failure returns null.
			d = context.getResources().getDrawable(Config.smile_drawable_id[id]);
			if(d!=null){
				d.setBounds(0, 0, (int)(d.getIntrinsicWidth()*density),(int)( d.getIntrinsicHeight()*density));
			}
			
		} 
		catch (Throwable e) 
		{			
		}
		return d;
	}
    
    
    private static boolean isJumpUrl(String url) {
    	boolean isJumpUrl = false;
    	if (url.startsWith("yue_book_detail://") || url.startsWith("yue_book_jump://")) {
    		isJumpUrl = true;
		}
    	
    	return isJumpUrl;
    }

}
