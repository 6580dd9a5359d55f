/*
 * Lets the user create a walking group: the confirm button checks the group name, password and
 * nickname, then hands a new GroupBean to the host activity's network service together with this
 * fragment's Handler. The service's reply comes back as a Message, and its code picks the branch
 * in the handler. On a successful build the fragment takes the server's make time and numeric id,
 * stores the group in the activity's database and reloads the list of groups under the form. The
 * nickname is kept in shared preferences under a key the join screen also reads, and a
 * six-character default password is derived from the device's Android ID.
 */
package com.obvarex.android.chinawalking.group;

import android.content.Context;
import android.content.Intent;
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
import com.obvarex.android.chinarouteslibrary.AppType;
import com.obvarex.android.chinarouteslibrary.ToolsUtil;
import com.obvarex.android.chinarouteslibrary.bean.GroupBean;
import com.obvarex.android.chinarouteslibrary.bean.ResponseBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.R;

import java.util.ArrayList;

public class BuildGroupFragment extends Fragment implements
        View.OnClickListener {

    private Context mContext;

    private Intent intentSender;

    private ListView lvGroup;
    private TextInputEditText etGroupName, etGroupNo, etGroupPassword, etMyName;

    private String strAndroidId;

    /**
     * Group from the latest submit; processBuildGroupResponse fills in its make time and server id
     * before saving it, so it must be set before any build response arrives.
     */
    private GroupBean thisGroup;

    /**
     * Host activity, which supplies the snackbar, database, network service and connectivity
     * manager; hosting this fragment in any other activity makes the cast in onCreate throw
     * ClassCastException.
     */
    private GroupActivity groupActivity;

    public static BuildGroupFragment newInstance() {
        return new BuildGroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the activity reference exists before onCreateView, any click and any
        // handler callback use it.
        groupActivity = (GroupActivity) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_build_group, container, false);

        mContext = getActivity();
        strAndroidId = GP.getAndroidId(mContext);

        mView.findViewById(R.id.btnConfirm).setOnClickListener(this);

        etGroupName = (TextInputEditText) mView.findViewById(R.id.etGroupName);
        etGroupNo = (TextInputEditText) mView.findViewById(R.id.etGroupNo);
        etGroupPassword = (TextInputEditText) mView.findViewById(R.id.etGroupPassword);
        etMyName = (TextInputEditText) mView.findViewById(R.id.etMyName);
        // Prefills the nickname saved by an earlier build or join, or leaves the field empty when
        // none is stored.
        etMyName.setText(GP.getSharedPref(mContext, "pref_nickname_by_aid", ""));

        // Default password derived from part of the Android ID
        etGroupPassword.setText(convertToDigital(strAndroidId.substring(9, 15)));

        lvGroup = (ListView) mView.findViewById(R.id.lvGroup);

		/*
         * Plain-text share intent
		 */
        intentSender = new Intent(android.content.Intent.ACTION_SEND);
        intentSender.setType("text/plain");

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

        String strGroup = "{\"aid\":\"A1B2C3D4E5F60718\",\"gnm\":\"test group\",\"gno\":\"10000000000\",\"mkt\":0,\"mnm\":\"Sample\",\"pwd\":\"123456\",\"sgid\":0}";
        GroupBean group = JSON.parseObject(strGroup, GroupBean.class);
        Log.d("ChinaWalking", "===GroupName:" + group.getGroupName());

        // Reloads the list on every resume so groups saved while the fragment was away show up.
        showGroupList();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Drops queued network-error and build-response messages once stopped, so a late reply of
        // those kinds is not processed while the fragment is off screen.
        mHandler.removeMessages(GP.MSG_NETWORK_ERROR);
        mHandler.removeMessages(GP.MSG_BUILD_GROUP_RESPONSE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:

                // Group name and nickname go through ToolsUtil.wellformedString, while group
                // number and password are only trimmed; the group number may stay empty.
                String strGroupName = ToolsUtil.wellformedString(etGroupName.getText().toString().trim());
                String strGroupNo = etGroupNo.getText().toString().trim();
                String strGroupPassword = etGroupPassword.getText().toString().trim();
                String strMyName = ToolsUtil.wellformedString(etMyName.getText().toString().trim());

                // Checks run in form order and stop at the first failure, focusing that field;
                // with name and nickname filled and password "123", only the four-character rule
                // fails.
                if ("".equals(strGroupName)) {
                    groupActivity.showSnackBar(R.string.cannot_be_empty);
                    etGroupName.requestFocus();
                    return;
                }

                // Counts characters, not digits, so "abcd" passes.
                if (strGroupPassword.length() < 4) {
                    groupActivity.showSnackBar(R.string.atleast_4_numbers);
                    etGroupPassword.requestFocus();
                    return;
                }

                if ("".equals(strMyName)) {
                    groupActivity.showSnackBar(R.string.cannot_be_empty);
                    etMyName.requestFocus();
                    return;
                }

                // Saved before the connectivity check, so the nickname is kept even when no upload
                // happens.
                GP.setSharedPref(mContext, "pref_nickname_by_aid", strMyName);

                if (GP.isInternetConnected(groupActivity.connectivityManager)) {
                    thisGroup = new GroupBean(strGroupName, strGroupNo, strGroupPassword, strMyName, strAndroidId, 0, 0, AppType.WALKING.getValue());

                    // The handler is set before the upload so the reply reaches this fragment's
                    // mHandler; the join fragment points the same service at its own handler.
                    groupActivity.networkService.setHandler(mHandler);
                    groupActivity.networkService.uploadGroupBuilding(thisGroup);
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
        // A Handler built with the default constructor runs on the looper of the thread that
        // created the fragment; it dispatches on msg.what, and any code other than these three is
        // only logged.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GP.MSG_BUILD_GROUP_RESPONSE:
                    processBuildGroupResponse(msg);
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
     * Reads the ResponseBean from msg.obj; error code 0 with record count 1 means the group was
     * built, count 0 means it already exists, and other counts do nothing.
     */
    private void processBuildGroupResponse(Message msg) {
        ResponseBean responseBean = (ResponseBean) msg.obj;

        // Any zero error code turns on pref_group_tracks_allowed, including the case where the
        // group already exists.
        if (responseBean.getErrorCode() == 0) {
            GP.setSharedPref(mContext, "pref_group_tracks_allowed", true);

            switch (responseBean.getRecordsNumber()) {
                case 0:
                    groupActivity.showSnackBar(R.string.build_group_existed);
                    break;
                case 1:
                    // With a closed or missing database nothing is saved and no success snackbar
                    // shows, yet the form is still cleared below.
                    if (groupActivity.myDB != null && groupActivity.myDB.isOpen()) {
                        thisGroup.setMakeTime(responseBean.getLatestTime());
                        try {
                            // The message carries the server id as text: "42" sets sgid 42 and the
                            // group is saved; non-numeric text is caught and logged, so nothing is
                            // saved but the success snackbar still shows.
                            long sgid = Long.valueOf(responseBean.getMessage());
                            thisGroup.setSgid(sgid);
                            groupActivity.myDB.saveGroupBuilding(thisGroup, AppType.WALKING);
                        } catch (Exception e) {
                            Log.e("ChinaWalking", "responseBean.getMessage() should be a LONG", e);
                        }

                        groupActivity.showSnackBar(R.string.build_group_success);
                        groupActivity.logFirebaseAnalytics("Group_create");
                    }

                    // Clearing and reloading run whatever happened in the database branch above.
                    clearEditText();
                    showGroupList();

                    break;

                default:
                    break;
            }
        } else if (responseBean.getErrorCode() == 10) {
            // With error code 10, a count of -1 reports failure and 0 or 1 an existing group; any
            // other count does nothing.
            switch (responseBean.getRecordsNumber()) {
                case -1:
                    groupActivity.showSnackBar(R.string.build_group_fail);
                    break;
                case 0:
                case 1:
                    groupActivity.showSnackBar(R.string.build_group_existed);
                    break;

                default:
                    break;
            }
        } else {
            // Every other error code logs the server message and shows a generic error.
            Log.e("ChinaWalking", "Upload Error:" + responseBean.getMessage());
            groupActivity.showSnackBar(R.string.build_group_error);
        }
    }

    /**
     * The nickname field is left as is so it carries over to the next group.
     */
    private void clearEditText() {
        etGroupName.setText("");
        etGroupNo.setText("");
        etGroupPassword.setText("");
    }

    /**
     * Turns hex letters A to F, in either case, into '0' to '5' by their offset from 'A' or 'a'
     * and leaves other characters alone; replace swaps every occurrence at once, so later repeats
     * are already digits. For example "3fA9c0" becomes "350920". The caller passes substring(9,
     * 15), so the Android ID needs at least 15 characters, and the six-character result passes the
     * four-character check.
     */
    private String convertToDigital(String hexValue) {
        String strResult = hexValue;
        int iLength = hexValue.length();
        char c;
        for (int i = 0; i < iLength; i++) {
            c = strResult.charAt(i);
            if (c >= 'A' && c <= 'F') {
                strResult = strResult.replace(c, (char) (c - 'A' + 48));
            } else if (c >= 'a' && c <= 'f') {
                strResult = strResult.replace(c, (char) (c - 'a' + 48));
            }
        }

        return strResult;
    }

    /**
     * Queries only while the database is open and otherwise leaves the current adapter in place; a
     * fresh adapter is built on each call, and the flag passed here is true where the join
     * fragment passes false.
     */
    public void showGroupList() {
        if (groupActivity.myDB != null && groupActivity.myDB.isOpen()) {
            ArrayList<GroupBean> listGroup = groupActivity.myDB.getGroups(AppType.WALKING, strAndroidId,true);

            GroupListAdapter adapterGroup = new GroupListAdapter(mContext, listGroup);
            lvGroup.setAdapter(adapterGroup);
        }
    }
}
