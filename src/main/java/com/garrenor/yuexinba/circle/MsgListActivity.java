package com.garrenor.yuexinba.circle;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.SlideActivity;

import java.util.ArrayList;

public class MsgListActivity extends SlideActivity {

    private MsgListAdapter adapter;
    private ListView listView;
    private Handler mUiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//需要放到setContentView之前
        setContentView(R.layout.activity_circle_msg_list);
        mUiHandler = new Handler();
        initTitleBack();
        listView = (ListView) findViewById(R.id.listView);
        // The adapter is only attached once a list has been set, because getCount does not handle
        // a null list.
        adapter = new MsgListAdapter(this, listView);
        Button btnClear = (Button) findViewById(R.id.titlebar_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database delete runs off the UI thread. The emptied list is then shown and
                // the screen closes.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        CircleMsgDBHelper.getInstance().deleteAllMsg();
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setMsgList(new ArrayList<CircleMesItem>());
                                listView.setAdapter(adapter);
                                onBackPressed();
                            }
                        });
                    }
                }.start();
            }
        });
        updateMsgList();
    }

    private void updateMsgList() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Unread messages are queried on a background thread. When the query returns null,
                // the adapter is never attached.
                final ArrayList<CircleMesItem> list = CircleMsgDBHelper.getInstance().queryUnreadCommentMesList();
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null) {
                            adapter.setMsgList(list);
                            listView.setAdapter(adapter);
                            // Messages are marked as read only after they have been put on screen.
                            CircleMsgManager.getInstance().setMsgReaded();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
