/*
 * Shows speech voices parsed from JSON as tiles in an UnRollListAdapter list and highlights the
 * tile whose id matches the selected id. setSelectId refreshes the list, but setDataList does not.
 */
package com.garrenor.yuexinba.read;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrenor.ui.UnRollListAdapter;
import com.garrenor.yuexinba.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceAdapter extends UnRollListAdapter {

	private Context context;
	private ArrayList<VoiceItem> dataList;
	private String selectId;
	
	public VoiceAdapter(Context context) {
		this.context = context;
	}
	
	public void setDataList(ArrayList<VoiceItem> dataList) {
		this.dataList = dataList;
	}
	
	public void setSelectId(String id) {
		this.selectId = id;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return dataList==null?0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList==null? null : dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(convertView==null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_speech_voice_item, null);
			holder = new ViewHolder();
			holder.textView = convertView.findViewById(R.id.speaker);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		VoiceItem item = (VoiceItem) getItem(position);
		holder.textView.setText(item.name);
		// A null id marks the settings entry, whose fixed label replaces the name set just above.
		if(item.id==null) {
			holder.textView.setText("设置");
			holder.textView.setBackgroundResource(R.drawable.voice_add);
		}else if(item.id.equals(selectId)) {
            // Backgrounds cycle through five drawables by position, for example position 7 uses
            // index 2, and the selected item takes the matching selected drawable.
            holder.textView.setBackgroundResource(SELECT[position % SELECT.length]);
        }else {
            holder.textView.setBackgroundResource(NORMAL[position % NORMAL.length]);
        }

        return convertView;
	}
	
	private static int[] NORMAL = {
			R.drawable.voice_0,
			R.drawable.voice_1,
			R.drawable.voice_2,
			R.drawable.voice_3,
			R.drawable.voice_4
	};
	
	private static int[] SELECT = {
			R.drawable.voice_selected0,
			R.drawable.voice_selected1,
			R.drawable.voice_selected2,
			R.drawable.voice_selected3,
			R.drawable.voice_selected4
	};
	
	public class ViewHolder {
		public TextView textView;
	}
	
	public static class VoiceItem {
		public String id;
		public String name;
		
		/**
		 * Returns null for empty input. The list is created before parsing, so malformed JSON or a
		 * missing result or tts field returns whatever items were read so far, possibly none. Each
		 * item's id comes from name and its label from nickname.
		 */
		public static ArrayList<VoiceItem> parse(String input) {
			ArrayList<VoiceItem> ret = null;
			if(TextUtils.isEmpty(input)==false) {
				try {
					ret = new ArrayList<VoiceItem>();
					JSONObject jsonObj = new JSONObject(input);
					JSONObject result = jsonObj.optJSONObject("result");
					JSONArray voices = result.optJSONArray("tts");
					int size = voices.length();
					for(int i=0; i<size; i++) {
						JSONObject jsonItem = voices.optJSONObject(i);
						
						VoiceItem item = new VoiceItem();
						item.id = jsonItem.optString("name");
						item.name = jsonItem.optString("nickname");
						ret.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return ret;
		}
	}
}
