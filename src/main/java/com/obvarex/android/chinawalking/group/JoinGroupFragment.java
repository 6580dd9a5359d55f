/*
 * Lets the user join an existing walking group by its number and password. Confirm checks that
 * number, password and nickname are non-empty, saves the nickname under the preference key the
 * build screen also uses, and sends a GroupBean with an empty name through the activity's network
 * service along with this fragment's Handler. A successful reply carries the group as JSON; its
 * server id and name are copied into the submitted group, which is then saved to the database. The
 * list of joined groups reloads after each such reply and on each resume.
 */
package com.obvarex.android.chinawalking.group;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.chinarouteslibrary.AppType;
import com.obvarex.android.chinarouteslibrary.bean.GroupBean;
import com.obvarex.android.chinarouteslibrary.bean.ResponseBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.R;

import java.util.ArrayList;

public class JoinGroupFragment extends Fragment implements
        View.OnClickListener {

    private Context mContext;

    private ListView lvGroup;
    private TextInputEditText etGroupNo, etGroupPassword, etMyName;

    private String strAndroidId;

    /**
     * Group from the latest submit; the reply handler fills in its server id and name before
     * saving it.
     */
    private GroupBean thisGroup;

    private GroupActivity groupActivity;

    public static JoinGroupFragment newInstance() {
        return new JoinGroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so clicks and handler callbacks can reach the activity's snackbar, database and
        // network service; any other host activity makes the cast throw.
        groupActivity = (GroupActivity) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_join_group, container, false);

        mContext = getActivity();
        strAndroidId = GP.getAndroidId(mContext);

        mView.findViewById(R.id.btnConfirm).setOnClickListener(this);

        etGroupNo = (TextInputEditText) mView.findViewById(R.id.etGroupNo);
        etGroupPassword = (TextInputEditText) mView.findViewById(R.id.etGroupPassword);
        etMyName = (TextInputEditText) mView.findViewById(R.id.etMyName);
        // Prefills the nickname saved by an earlier build or join, or leaves it empty.
        etMyName.setText(GP.getSharedPref(mContext, "pref_nickname_by_aid", ""));

        lvGroup = (ListView) mView.findViewById(R.id.lvGroup);


        return mView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("ChinaWalking", "JoinGroupFragment-----");

        // Reloads on every resume so groups joined elsewhere appear.
        showGroupList();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Drops queued network-error and join-response messages once stopped so they are not
        // handled off screen.
        mHandler.removeMessages(GP.MSG_NETWORK_ERROR);
        mHandler.removeMessages(GP.MSG_JOIN_GROUP_RESPONSE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:

                String strGroupNo = etGroupNo.getText().toString().trim();
                String strGroupPassword = etGroupPassword.getText().toString().trim();
                // Unlike the build screen, the nickname here is only trimmed.
                String strMyName = etMyName.getText().toString().trim();

                // Each field only has to be non-empty, with the first empty one focused; the
                // password has no four-character rule here.
                if ("".equals(strGroupNo)) {
                    groupActivity.showSnackBar(R.string.cannot_be_empty);
                    etGroupNo.requestFocus();

                    return;
                }

                if ("".equals(strGroupPassword)) {
                    groupActivity.showSnackBar(R.string.cannot_be_empty);
                    etGroupPassword.requestFocus();

                    return;
                }

                if ("".equals(strMyName)) {
                    groupActivity.showSnackBar(R.string.cannot_be_empty);
                    etMyName.requestFocus();

                    return;
                }

                GP.setSharedPref(mContext, "pref_nickname_by_aid", strMyName);

                if (GP.isInternetConnected(groupActivity.connectivityManager)) {
                    // The group name starts empty because the reply supplies it.
                    thisGroup = new GroupBean("", strGroupNo, strGroupPassword, strMyName, strAndroidId, 0, 0, AppType.WALKING.getValue());

                    // The handler is set before the upload so the reply reaches this fragment; the
                    // build fragment points the same service at its own handler.
                    groupActivity.networkService.setHandler(mHandler);
                    groupActivity.networkService.uploadGroupJoining(thisGroup);
                } else {
                    groupActivity.showSnackBar(R.string.connect_to_interent);
                }

                break;

            default:
                break;
        }
    }

    // Message codes sent back by the network service
    private final Handler mHandler = new Handler() {
        // Runs on the looper of the thread that created the fragment and dispatches on msg.what;
        // unknown codes are only logged.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GP.MSG_JOIN_GROUP_RESPONSE:
                    processJoinGroupResponse(msg);
                    break;
                case GP.MSG_NETWORK_ERROR:
                    groupActivity.showSnackBar(R.string.network_error);
                    break;
                case GP.MSG_PARSE_RESPONSE_ERROR:
                    groupActivity.showSnackBar(R.string.error_parsing_response);
                    break;

                default:
                    Log.v("ChinaWalking", "Unhandled message: " + msg.what);
                    break;
            }
        }
    };

    /**
     * For error code 0, record count 1 means joined, 0 means already a member and 10 means no such
     * group; other counts do nothing.
     */
    private void processJoinGroupResponse(Message msg) {
        ResponseBean responseBean = (ResponseBean) msg.obj;

        if (responseBean.getErrorCode() == 0) {
            // Any zero error code turns on pref_group_tracks_allowed, even for the already-joined
            // and no-group cases.
            GP.setSharedPref(mContext, "pref_group_tracks_allowed", true);

            switch (responseBean.getRecordsNumber()) {
                case 1:
                    if (groupActivity.myDB != null && groupActivity.myDB.isOpen()) {
                        try {
                            // The message must be a GroupBean in JSON; on JSONException the group
                            // is not saved and no success snackbar shows.
                            GroupBean returnedGroupBean = JSON.parseObject(responseBean.getMessage(), GroupBean.class);

                            thisGroup.setSgid(returnedGroupBean.getSgid());
                            thisGroup.setGroupName(returnedGroupBean.getGroupName());

                            groupActivity.myDB.saveGroupJoining(thisGroup, AppType.WALKING);

                            groupActivity.showSnackBar(R.string.join_group_success);
                            groupActivity.logFirebaseAnalytics("Group_join");
                        } catch (JSONException e) {
                            Log.e("ChinaWalking", "JSONException", e);
                        }
                    }

                    // Clearing and reloading run even when the database was closed or parsing
                    // failed.
                    clearEditText();
                    showGroupList();

                    break;
                case 0:
                    groupActivity.showSnackBar(R.string.join_group_joined);
                    break;
                case 10:
                    groupActivity.showSnackBar(R.string.join_no_group);
                    break;

                default:
                    break;
            }
        } else {
            // Any nonzero error code shows the raw server message in the snackbar as well as the
            // log.
            Log.e("ChinaWalking", "Joining Group Error:" + responseBean.getMessage());
            groupActivity.showSnackBar("Joining Group Error:" + responseBean.getMessage());
        }
    }

    /**
     * The nickname is kept so it carries over to the next join.
     */
    private void clearEditText() {
        etGroupNo.setText("");
        etGroupPassword.setText("");
    }

    public void showGroupList() {
        if (groupActivity.myDB != null && groupActivity.myDB.isOpen()) {
            // Only while the database is open; passes false where the build fragment passes true,
            // and builds a new adapter each time.
            ArrayList<GroupBean> listGroup = groupActivity.myDB.getGroups(AppType.WALKING, strAndroidId, false);

            GroupListAdapter adapterGroup = new GroupListAdapter(mContext, listGroup);
            lvGroup.setAdapter(adapterGroup);
        }
    }
}
