/*
 * Collects a name, contact and feedback text, normalizes them, and sends them as query parameters
 * of an HTTP GET through one shared OkHttp client. The reply is parsed for a "total" count, and
 * the result is shown in a dialog on the UI thread. onAttach must run before sending because it
 * stores the activity used for toasts, dialogs and the thread hop. onCreateView must run before
 * any click because it binds the views that sendFeedback reads. Send stays disabled while a
 * request is pending and is enabled again only from the failure dialog.
 */
package com.obvarex.android.chinarouteslibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feedback page
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String HTTPCOMMAND_FEEDBACK = "FEEDBACK";
    private static final String LOG_TAG = "libZihuaCommonsv7";
    /**
     * One static client serves every instance, so its connection pool and threads are reused
     * across fragments.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient();

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and also used from the network callback to post work back to the UI thread.
     */
    private Activity mActivity;
    private View mView;
    private EditText etName;
    private EditText etContact;
    private EditText etFeedback;
    private Button btnSend;
    private CheckBox cbxShare;
    /**
     * Built in onCreateView and reused by shareFeedback, which overwrites EXTRA_TEXT on each call.
     */
    private Intent intentShare;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FeedbackFragment.
     */
    public static FeedbackFragment newInstance(String param1, String param2) {
        // Values go through the arguments Bundle rather than fields so the framework restores them
        // when it recreates the fragment.
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs an empty public constructor to re-instantiate the fragment.
     */
    public FeedbackFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_feedback, container, false);

        etName = mView.findViewById(R.id.etName);
        etContact = mView.findViewById(R.id.etContact);
        etFeedback = mView.findViewById(R.id.etFeedback);
        cbxShare = mView.findViewById(R.id.cbxShare);
        btnSend = mView.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        // The share option is hidden at creation, so shareFeedback runs only if the box is checked
        // some other way.
        cbxShare.setVisibility(View.GONE);

        intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.setType("text/plain");

        return mView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            sendFeedback();
        }
    }

    /**
     * Each field is trimmed, has quotes turned into backticks and has line breaks turned into
     * spaces. The empty check runs after this, so input such as "  \n  " becomes "" and only shows
     * the toast.
     */
    private void sendFeedback() {
        String strName = ToolsUtil.wellformedString(etName.getText().toString());
        String strContact = ToolsUtil.wellformedString(etContact.getText().toString());
        String strFeedback = ToolsUtil.wellformedString(etFeedback.getText().toString());
        if ("".equals(strFeedback)) {
            Toast.makeText(mActivity, R.string.emptyFeedback, Toast.LENGTH_SHORT).show();
            etFeedback.requestFocus();
        } else {
            // Disable the Send button
            btnSend.setEnabled(false);
            // The upload is asynchronous and returns at once, so the share chooser can open while
            // the request is still pending.
            uploadFeedback(strName, strContact, strFeedback);
            if (cbxShare.isChecked()) {
                shareFeedback(strFeedback);
            }
        }
    }

    /**
     * App name, version, device ID and build fingerprint are appended as they are; only the three
     * user-entered values pass through URLEncoder.
     */
    private void uploadFeedback(String strName, String strContact, String strFeedback) {
        StringBuilder sbRequest = new StringBuilder(1000);
        sbRequest.append("http://www.feedback-server.example/z3/jsp2/androidFeedback.jsp")
                .append("?ap=").append(getString(R.string.app_name_en))
                .append("&v=").append(getString(R.string.app_version))
                .append("&im=").append(ToolsUtil.getAndroidId(mActivity))
                .append("&fp=").append(Build.FINGERPRINT);
        // If encoding fails, the method returns before any request is built.
        try {
            sbRequest.append("&nm=").append(URLEncoder.encode(strName, "UTF-8"))
                    .append("&p=").append(URLEncoder.encode(strContact, "UTF-8"))
                    .append("&fb=").append(URLEncoder.encode(strFeedback, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "UnsupportedEncodingException", e);
            return;
        }
        Log.d(LOG_TAG, "Uploading feedback");

        // Instantiate the request
        Request request = new Request.Builder()
                .url(sbRequest.toString())
                .build();

        // enqueue returns immediately, and both callbacks run on an OkHttp worker thread, not the
        // UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(LOG_TAG, "Failed to upload a new group  ------");
                // Shown as a failed feedback, whose Confirm enables Send again
                processResult("");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the response and goes through onFailure, so it ends in
                // the same failure dialog as a network error.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }

                // string() reads the whole body and closes it.
                String strResponse = response.body().string();
                Log.d(LOG_TAG, "Succeed to receive reply from feedback:" + strResponse);
                processResult(strResponse);
            }
        });
    }

    private void shareFeedback(String strFeedback) {
        String strHeader = mActivity.getString(R.string.share);
        // For example, feedback "slow map" becomes "[AppName]slow map", shown in a chooser titled
        // with the share string.
        String strShare = "[" + mActivity.getString(R.string.app_name) + "]" + strFeedback;
        intentShare.putExtra(Intent.EXTRA_TEXT, strShare);
        startActivity(Intent.createChooser(intentShare, strHeader));
    }

    /**
     * Helper function to process the feedback result
     *
     * @param result the JSON string from server side
     */
    private void processResult(String result) {
        // Takes the text from the first "{" to the first "}". For example, "ok {\"total\":1}"
        // gives {"total":1} and iTotal 1. A reply with no "{", including the empty string sent by
        // onFailure, makes substring throw, and that is caught below.
        int iFrom = result.indexOf("{");
        int iEnd = result.indexOf("}");
        int iTotal = -1;
        try {
            String strResult = result.substring(iFrom, iEnd + 1);
            JSONObject jsonObject = new JSONObject(strResult);
            iTotal = (Integer) jsonObject.get("total");
        } catch (IndexOutOfBoundsException | JSONException ignored) {
            // An unreadable reply keeps iTotal at -1 and counts as a failure
        }
        // The anonymous Runnable can only capture a final local.
        final int iTotal2 = iTotal;

        // Must be running in UI thread
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a total of exactly 1 counts as success; 0, -1 or any other number shows the
                // failure dialog.
                if (iTotal2 == 1) {
                    // Display succeed message
                    new AlertDialog.Builder(mActivity)
                            .setTitle(getString(R.string.feedback))
                            .setMessage(R.string.feedbackSuccess)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Closes the host activity, leaving the feedback page after a
                                    // successful send.
                                    mActivity.finish();
                                }
                            })
                            .create().show();
                } else {
                    // Display fail message
                    new AlertDialog.Builder(mActivity)
                            .setTitle(getString(R.string.feedback))
                            .setMessage(R.string.feedbackFail)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    btnSend.setEnabled(true);
                                    // The text is cleared as well, so the user must type feedback
                                    // again before the empty check lets another send through.
                                    etFeedback.setText("");
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        });
    }

}
