package com.garrenor.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.yuexinba.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 文件浏览列表：列出当前目录的子目录和指定扩展名的文件，点目录进入，点文件交给监听器
 */
public class FileSelectView extends ListView implements AdapterView.OnItemClickListener {

	public interface FileSelectListener {
		void refreshPath(String path);

		void clickFile(Bundle file);
	}

	private static final String PARENT = "..";

	private final String rootPath;
	private final String extension;
	private final boolean stayInRoot;
	private String currentPath;
	private final ArrayList<File> files = new ArrayList<File>();
	private FileSelectListener fileSelectListener;

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_filedialog, parent, false);
			}
			File file = files.get(position);
			boolean up = PARENT.equals(file.getName());
			((TextView) convertView.findViewById(R.id.filedialogitem_name)).setText(up ? "返回上一级" : file.getName());
			((ImageView) convertView.findViewById(R.id.filedialogitem_img))
					.setImageResource(up || file.isDirectory() ? R.drawable.icon_folder : R.drawable.icon_txt);
			return convertView;
		}
	};

	/**
	 * @param stayInRoot 为 true 时不能退到 rootPath 的上一级
	 */
	public FileSelectView(Context context, String rootPath, String extension, boolean stayInRoot) {
		super(context);
		this.rootPath = rootPath;
		this.extension = extension;
		this.stayInRoot = stayInRoot;
		setAdapter(adapter);
		setOnItemClickListener(this);
		showDir(rootPath);
	}

	public void setFileSelectListener(FileSelectListener listener) {
		fileSelectListener = listener;
	}

	private void showDir(String path) {
		currentPath = path;
		files.clear();
		File dir = new File(path);
		if (dir.getParentFile() != null && !(stayInRoot && dir.equals(new File(rootPath)))) {
			files.add(new File(dir, PARENT));
		}
		ArrayList<File> plainFiles = new ArrayList<File>();
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory()) {
					files.add(f);
				} else if (f.getName().toLowerCase().endsWith(extension)) {
					plainFiles.add(f);
				}
			}
		}
		files.addAll(plainFiles);
		adapter.notifyDataSetChanged();
		if (fileSelectListener != null) {
			fileSelectListener.refreshPath(path);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = files.get(position);
		if (PARENT.equals(file.getName())) {
			showDir(new File(currentPath).getParent());
		} else if (file.isDirectory()) {
			showDir(file.getPath());
		} else if (fileSelectListener != null) {
			Bundle bundle = new Bundle();
			bundle.putString("path", file.getPath());
			bundle.putString("name", file.getName());
			fileSelectListener.clickFile(bundle);
		}
	}
}
