/*
 * Wraps the app's requests to its route-sharing server in asynchronous OkHttp calls and hands the
 * results back through an Android Handler. Most request methods build a URL by joining urlPath
 * with a page name from a private getUrlOf… helper. They then either post a bean serialized by
 * fastjson or append query parameters, and enqueue the call on one static client. Callbacks run on
 * OkHttp worker threads. In most methods a readable reply is parsed into a ResponseBean and sent
 * to mHandler under a request-specific message code, while transport failures and non-2xx replies
 * become MSG_NETWORK_ERROR and unparsable bodies become MSG_PARSE_RESPONSE_ERROR. setHandler
 * should be called before requests are issued, and downloadQiniuToken has to finish, signalled by
 * MSG_UPLOAD_PHOTOS, before getQiniuToken returns a token.
 */
package com.obvarex.android.chinawalking;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.chinarouteslibrary.bean.GroupBean;
import com.obvarex.android.chinarouteslibrary.bean.ResponseBean;
import com.obvarex.android.chinarouteslibrary.bean.ReviewBean;
import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;
import com.obvarex.qiniu.QiniuConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The OkHttpClient is static, so every instance shares one connection pool and dispatcher; each
 * instance holds only the base path, the handler and the cached upload token.
 */
public class NetworkService {

    /**
     * Network service class with OkHttp.
      */

    private static final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Stays null until downloadQiniuToken receives a successful reply with a tk key; it is written
     * on an OkHttp callback thread and read through getQiniuToken.
     */
    private String uploadToken; //上传令牌,用来上传图像等文件
    /**
     * The getUrlOf… helpers append page names to this path with no separator in between, so the
     * path must already end with one for the URLs to be well formed.
     */
    private String urlPath; //上传服务地址
    /**
     * Callbacks read this field when they fire, not when the call is enqueued, so a handler
     * swapped or cleared through setHandler changes where in-flight results go; while it is null,
     * results and errors are only logged or dropped.
     */
    private Handler mHandler; //与主线程通信用

    /**
     * The base path is resolved once from GP with the given context; a later change to the
     * configured path does not reach an instance already built.
     */
    public NetworkService(Context ctx){
        //构造函数从GP中获取上传服务的工程目录路径
        urlPath = GP.getChinaRoutesUploadingPath(ctx);
    }

    /**
     * Can be called at any time; passing null stops all result messages but does not stop requests
     * from being sent.
     */
    public void setHandler(Handler handler){
        mHandler = handler; //Activity中用于从异步网络请求回到UI线程进行处理
    }

    //上传新建的群组
    public void uploadGroupBuilding(GroupBean group){
        // A null group is ignored entirely: no request is sent and no message reaches the handler,
        // so a caller waiting for MSG_BUILD_GROUP_RESPONSE hears nothing.
        if(group != null) {
            Log.d("ChinaWalking", "begin to upload a new group ------");
            //将参数对象转化成JSON字符串并写入请求体
            MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
            // fastjson serializes the whole bean into the POST body, so the server receives the
            // bean's properties as JSON keys.
            RequestBody requestBody = RequestBody.create(jsonType, JSON.toJSONString(group));
            //构建请求对象
            Request request = new Request.Builder()
                    .url(getUrlOfGroupBuilding())
                    .post(requestBody)
                    .build();
            //发送上传请求
            okHttpClient.newCall(request).enqueue(new Callback() {
                // Runs on an OkHttp worker thread rather than the main thread, which is why
                // results go through mHandler instead of touching views here.
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    //请求失败
                    Log.e("ChinaWalking","Failed to upload a new group  ------");
                    if(mHandler != null) {
                        //向主线程发失败消息
                        mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                    }
                }
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // A reply outside the 2xx range is closed to release its connection and then
                    // handled exactly like a transport failure, so the UI gets MSG_NETWORK_ERROR
                    // in both cases.
                    if (!response.isSuccessful()) {
                        //请求过程出错，关闭响应并按请求失败报告
                        response.close();
                        // The IOException built here is passed along only to match the callback
                        // signature; onFailure logs a fixed text and sends the error code without
                        // reading it.
                        onFailure(call, new IOException("Unexpected code " + response));
                    } else {
                        //上传成功，获取服务器传回的JSON字符串
                        String strResponseBody = response.body().string();
                        //将JSON字符串转换成相应的响应Bean
                        ResponseBean responseBean = null;
                        // string() has already read the whole body into memory and closed it; a
                        // body that fastjson cannot map to ResponseBean throws JSONException,
                        // which is caught so that the null bean falls through to the parse-error
                        // branch.
                        try{
                            responseBean = JSON.parseObject(strResponseBody, ResponseBean.class);
                        }catch (JSONException ex){
                            //转换异常处理
                            Log.e("ChinaWalking","JSONException",ex);
                        }
                        if(mHandler != null){
                            // Only a non-null bean is delivered, placed in msg.obj by
                            // obtainMessage; the handler tells this reply apart from those of
                            // other requests only by the message code.
                            if(responseBean != null){
                                //向主线程返回服务器的处理结果
                                Message msg = mHandler.obtainMessage(GP.MSG_BUILD_GROUP_RESPONSE,responseBean);
                                mHandler.sendMessage(msg);
                            }else{
                                //JSON转换出错，向主线程报错
                                mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                            }
                        }
                    }
                }
            });
        }
    }

    //上传群组加入
    public void uploadGroupJoining(GroupBean group){
        // Follows the same flow as uploadGroupBuilding but posts to uploadGroupJoining2.jsp and
        // answers with MSG_JOIN_GROUP_RESPONSE; a null group again sends nothing and reports
        // nothing.
        if(group != null){
            Log.d("ChinaWalking","begin to upload joining a group ------");
            //将参数对象转化成JSON字符串并写入请求体
            MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonType,JSON.toJSONString(group));
            //构建请求对象
            Request request = new Request.Builder()
                    .url(getUrlOfGroupJoining())
                    .post(requestBody)
                    .build();
            //发送上传请求
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    //请求失败
                    Log.e("ChinaWalking","Failed to upload joining a group  ------");
                    if(mHandler != null) {
                        //向主线程发失败消息
                        mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        //请求过程出错，关闭响应并按请求失败报告
                        response.close();
                        onFailure(call, new IOException("Unexpected code " + response));
                    } else {
                        //上传成功，获取服务器返回的JSON字符串
                        String strResponseBody = response.body().string();
                        //将JSON字符串转换成相应的响应Bean
                        ResponseBean responseBean = null;
                        // A body that fails to parse leaves responseBean null, which sends
                        // MSG_PARSE_RESPONSE_ERROR instead of the join reply.
                        try{
                            responseBean = JSON.parseObject(strResponseBody, ResponseBean.class);
                        }catch (JSONException ex){
                            //转换异常处理
                            Log.e("ChinaWalking","JSONException",ex);
                        }
                        if(mHandler != null){
                            if(responseBean != null){
                                //向主线程返回服务器的处理结果
                                Message msg = mHandler.obtainMessage(GP.MSG_JOIN_GROUP_RESPONSE,responseBean);
                                mHandler.sendMessage(msg);
                            }else{
                                //JSON转换出错，向主线程报错
                                mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                            }
                        }
                    }
                }
            });
        }
    }

    //获得某群组的共享路线列表
    public void downloadGroupRoutes(long sgid,long lLatestShareTime){
        // No argument is checked, so zero ids or times are still sent; for example sgid 12 and
        // lLatestShareTime 1500 request getSharedRoutes.jsp?gi=12&st=1500 under urlPath.
        Log.d("ChinaWalking","begin to download shared group routes---");
        //构建请求对象（URL尾部添加的参数与后台程序设置相适应）
        Request request = new Request.Builder()
                .url(getUrlOfSharedGroupRoutes()+"?gi="+String.valueOf(sgid)+"&st="+String.valueOf(lLatestShareTime))
                .build();

        // No body is set, so this is a plain GET, and a parsed reply comes back as
        // MSG_PROCESS_GROUP_ROUTES_RESPONSE.
        okHttpClient.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                //下载请求失败
                Log.e("ChinaWalking","Failed to download shared group routes  ------");
                if(mHandler != null) {
                    //向主线程报错
                    mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    //请求失败，关闭响应并按请求失败报告
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                    // The early return keeps the closed response from being read again by the code
                    // below.
                    return;
                }
                //下载成功，将响应体里的JSON字符串转换成相应的响应bean
                String strResponseBody = response.body().string();
                ResponseBean responseBean = null;
                try{
                    // An exception here leaves responseBean null, which selects the parse-error
                    // message below.
                    responseBean = JSON.parseObject(strResponseBody,ResponseBean.class);
                }catch (JSONException ex){
                    //JSON转换错误
                    Log.e("ChinaWalking","JSONException",ex);
                }
                if(mHandler != null){
                    if(responseBean != null){
                        //向主线程返回结果
                        Message msg = mHandler.obtainMessage(GP.MSG_PROCESS_GROUP_ROUTES_RESPONSE,responseBean);
                        mHandler.sendMessage(msg);
                    }else{
                        //出错报告
                        mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                    }
                }
            }
        });
    }

    //下载星级评论
    public void downloadStarsReviews(long sgid){
        // Only the group id is sent; for example sgid 12 requests getStarsReviews.jsp?gi=12, and
        // the reply arrives as MSG_PROCESS_STARS_REVIEWS_RESPONSE.
        Log.d("ChinaWalking","begin to download stars reviews of shared group routes ------");
        //构建请求对象（URL尾部添加的参数与后台程序设置相适应）
        Request request = new Request.Builder()
                .url(getUrlOfStarsReviews()+"?gi="+String.valueOf(sgid))
                .build();

        okHttpClient.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                //下载失败
                Log.e("ChinaWalking","Failed to download stars reviews  ------");
                if(mHandler != null) {
                    //向主线程发送失败消息
                    mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Here the success path sits in an else branch instead of returning early; the
                // effect is the same, as a failed reply is never read.
                if (!response.isSuccessful()) {
                    //服务器响应失败
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                }else {
                    //获取服务器返回的JSON字符串，并将其转变为响应bean
                    String strResponseBody = response.body().string();
                    ResponseBean responseBean = null;
                    try{
                        responseBean = JSON.parseObject(strResponseBody,ResponseBean.class);
                    }catch (JSONException ex){
                        //JSON转换错误
                        Log.e("ChinaWalking","JSONException",ex);
                    }
                    if(mHandler != null){
                        if(responseBean != null){
                            // The bean travels in msg.obj; the code alone identifies it as a
                            // stars-and-reviews reply.
                            Message msg = mHandler.obtainMessage(GP.MSG_PROCESS_STARS_REVIEWS_RESPONSE,responseBean);
                            mHandler.sendMessage(msg);
                        }else{
                            //向主线程发送JSON转换错误报告
                            mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                        }
                    }
                }
            }
        });
    }

    //从远程服务器下载共享路线详情
    public void downloadGroupRouteDetail(long srid){
        // A route id of 0 means no route: the method returns without a request and without any
        // handler message.
        if(srid != 0){
            Log.d("ChinaWalking","begin to download SharedRouteDetail ------");
            //构建下载请求对象
            Request request = new Request.Builder()
                    .url(getUrlOfSharedRouteDetail()+"?ri="+String.valueOf(srid))
                    .build();
            //执行下载
            okHttpClient.newCall(request).enqueue(new Callback(){
                @Override
                public void onFailure(Call call, IOException e) {
                    //下载请求失败
                    Log.e("ChinaWalking","Failed to download SharedRouteDetail  ------");
                    if(mHandler != null) {
                        //向主线程报错
                        mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Non-2xx replies are closed and reported as MSG_NETWORK_ERROR through
                    // onFailure, then the return stops further reading.
                    if (!response.isSuccessful()) {
                        //下载请求失败
                        response.close();
                        onFailure(call, new IOException("Unexpected code " + response));
                        return;
                    }
                    //下载请求成功
                    String strResponseBody = response.body().string();
                    ResponseBean responseBean = null;
                    try{
                        responseBean = JSON.parseObject(strResponseBody,ResponseBean.class);
                    }catch (JSONException ex){
                        //JSON转换错误
                        Log.e("ChinaWalking","JSONException",ex);
                    }
                    if(mHandler != null){
                        if(responseBean != null){
                            //向主线程发送下载结果
                            Message msg = mHandler.obtainMessage(GP.MSG_PROCESS_GROUP_ROUTE_DETAIL_RESPONSE,responseBean);
                            mHandler.sendMessage(msg);
                        }else{
                            //发送报错
                            mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                        }
                    }
                }
            });
        }
    }


    //群组路线星级
    public void uploadGroupRouteStar(long srid,String isStar,String strAid){
        // Uses the same zero-id guard as downloadGroupRouteDetail, and isStar and strAid are
        // appended exactly as given; for example srid 7, isStar "1" and strAid "a9" give
        // uploadGroupRouteStar.jsp?ri=7&st=1&ai=a9.
        if(srid != 0){
            Log.d("ChinaWalking","begin to upload GroupRouteStar ------");
            //构建上传请求对象
            Request request = new Request.Builder()
                    .url(getUrlOfUploadGroupRouteStar()+
                            "?ri="+String.valueOf(srid)+"&st="+isStar+"&ai="+strAid
                    )
                    .build();
            //执行上传
            okHttpClient.newCall(request).enqueue(new Callback(){
                @Override
                public void onFailure(Call call, IOException e) {
                    //上传请求失败
                    Log.e("ChinaWalking","Failed to upload group route star  ------");
                    if(mHandler != null) {
                        //向主线程报错
                        mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // As in the other callbacks, a non-2xx reply never reaches the parsing code.
                    if (!response.isSuccessful()) {
                        //上传请求失败
                        response.close();
                        onFailure(call, new IOException("Unexpected code " + response));
                        return;
                    }
                    //读取响应体
                    String strResponseBody = response.body().string();
                    ResponseBean responseBean = null;
                    try{
                        responseBean = JSON.parseObject(strResponseBody,ResponseBean.class);
                    }catch (JSONException ex){
                        Log.e("ChinaWalking","JSONException",ex);
                    }
                    if(mHandler != null){
                        if(responseBean != null){
                            // Obtaining and sending are folded into one call; the bean is still
                            // carried in msg.obj under MSG_UPLOAD_GROUP_ROUTE_STAR_RESPONSE.
                            mHandler.sendMessage(mHandler.obtainMessage(GP.MSG_UPLOAD_GROUP_ROUTE_STAR_RESPONSE,responseBean));
                        }else{
                            mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                        }
                    }
                }
            });
       }

    }

    //上传某共享路线的评论
    public void uploadGroupRouteReview(ReviewBean review){
        // A null review sends nothing and produces no handler message.
        if(review != null){
            Log.d("ChinaWalking","begin to upload GroupRouteReview ------");
            //将评论转化成JSON字符串，并写入请求体
            MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
            // The review is serialized by fastjson into a JSON POST body in the same way as the
            // group uploads.
            RequestBody requestBody = RequestBody.create(jsonType,JSON.toJSONString(review));
            //构建上传请求对象
            Request request = new Request.Builder()
                    .url(getUrlOfUploadGroupRouteReview())
                    .post(requestBody)
                    .build();

            //执行上传
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    //上传出错
                    Log.e("ChinaWalking","Failed to upload group route review --");
                    if(mHandler != null) {
                        //向主线程发送失败消息
                        mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        //上传出错
                        response.close();
                        onFailure(call, new IOException("Unexpected code " + response));
                        return;
                    }
                    //获取服务器返回的JSON字符串，转换成响应bean
                    String strResponseBody = response.body().string();
                    ResponseBean responseBean = null;
                    try{
                        responseBean = JSON.parseObject(strResponseBody,ResponseBean.class);
                    }catch (JSONException ex){
                        //JSON转换出错
                        Log.e("ChinaWalking","JSONException",ex);
                    }
                    if(mHandler != null){
                        // A parsed reply goes back as MSG_UPLOAD_GROUP_ROUTE_REVIEW_RESPONSE; a
                        // null bean goes back as the parse-error code instead.
                        if(responseBean != null){
                            //将服务器的处理结果返回到主线程
                            Message msg = mHandler.obtainMessage(GP.MSG_UPLOAD_GROUP_ROUTE_REVIEW_RESPONSE,responseBean);
                            mHandler.sendMessage(msg);
                        }else{
                            //向主线程发送JSON转换失败报告
                            mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                        }
                    }
                }
            });
        }
    }


    //上传共享路线
    public void uploadRoute(SharedRouteBean route){
        // The null check is the only validation; the fields inside the route bean are sent as they
        // are.
        if(route != null) { //路线不能为空
            Log.d("ChinaWalking","begin to upload route ------");
            //将参数对象route转化成JSON字符串并写入请求体
            MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
            // The bean becomes the JSON POST body for uploadRouteToShare.jsp.
            RequestBody requestBody = RequestBody.create(jsonType, JSON.toJSONString(route));
            //构建请求对象
            Request request = new Request.Builder()
                    .url(getUrlOfUploadRoute())
                    .post(requestBody)
                    .build();

            //发送异步请求
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    //请求失败，返回主线程
                    Log.e("ChinaWalking","Failed to upload route ------");
                    if(mHandler != null) {
                        //主线程传入请求失败消息
                        mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        //请求失败
                        response.close();
                        onFailure(call, new IOException("Unexpected code " + response));
                    } else {
                        String strResponseBody = response.body().string(); //获取服务器返回的字符串
                        ResponseBean responseBean = null;
                        try{
                            // A JSONException is logged and swallowed, so the handler still gets a
                            // message: the parse-error code.
                            responseBean = JSON.parseObject(strResponseBody,ResponseBean.class);
                        }catch (JSONException ex){
                            //转换异常体
                            Log.e("ChinaWalking","JSONException",ex);
                        }
                        if(mHandler != null){
                            if(responseBean != null) {
                                //将服务器返回的结果从上传成功消息中传回主线程
                                Message msg = mHandler.obtainMessage(GP.MSG_UPLOAD_ROUTE_RESPONSE, responseBean);
                                mHandler.sendMessage(msg);
                            }else{
                                //传递报错
                                mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                            }
                        }
                    }
                }
            });
        }
    }

    //向远程服务器报备付款
    public void uploadPayment(String accountId,String appName,String appVersion,String appSku,float fPayment){
        //网络下载网址带的参数要转成字符串
        Request request = new Request.Builder()
                .url(getUrlOfUploadPayment()+
                        "?ai="+accountId+
                        "&nm="+appName+
                        "&vsn="+appVersion+
                        "&sku="+appSku+
                        "&p="+String.valueOf(fPayment))
                .build();

        //发送异步请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            // In this method only a transport failure reaches the handler; the success path sends
            // no message at all.
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败，返回主线程
                Log.e("ChinaWalking","Failed to upload payment ---");
                if(mHandler != null) {
                    //主线程传入请求失败消息
                    mHandler.sendEmptyMessage(199); //报错代码199
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    //请求失败
                    throw new IOException("Unexpected code " + response);
                } else {
                    // The body is read only so that the response is consumed and closed; its
                    // content is discarded.
                    response.body().string(); //读取服务器返回的字符串
                    //无需返回主线程处理
                }
            }
        });
    }

    //向某群组共享一条路线
    public void shareRouteWithGroup(long srid,long sgid){
        //参数由URL带给后台服务器程序
        Request request = new Request.Builder()
                .url(getUrlOfShareRouteWithGroup()+"?ri="+String.valueOf(srid)+
                        "&gi="+String.valueOf(sgid))
                .build();

        //发送异步请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Handles transport failures and, from onResponse, non-2xx replies; the request itself
            // carries both ids with no checks, so for example srid 7 and sgid 12 send
            // shareRouteWithGroup.jsp?ri=7&gi=12.
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败，返回主线程
                Log.e("ChinaWalking","Failed to share route to group ---");
                if(mHandler != null) {
                    //主线程传入请求失败消息
                    mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    //请求失败
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                } else {
                    String strResponseBody = response.body().string(); //获取服务器返回的字符串
                    ResponseBean responseBean = null;
                    try{
                        // If parsing throws, the null bean leads to MSG_PARSE_RESPONSE_ERROR
                        // rather than MSG_SHARE_ROUTE_WITH_GROUP_RESPONSE.
                        responseBean = JSON.parseObject(strResponseBody,ResponseBean.class);
                    }catch (JSONException ex){
                        //转换异常体
                        Log.e("ChinaWalking","JSONException",ex);
                    }
                    if(mHandler != null){
                        if(responseBean != null){
                            //将服务器返回的结果传回主线程
                            Message msg = mHandler.obtainMessage(GP.MSG_SHARE_ROUTE_WITH_GROUP_RESPONSE,responseBean);
                            mHandler.sendMessage(msg);
                        }else{
                            //传递报错
                            mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                        }
                    }
                }
            }
        });
    }

    //获取某群组路线的最新评论
    public void getGroupRouteReviews(long srid, long mt){
        //构建请求对象并发送网络请求
        Request request = new Request.Builder()
                .url(getUrlOfGroupRouteReviews()+
                        "?ri="+String.valueOf(srid)+
                        "&mt="+String.valueOf(mt))
                .build();
        // mt is sent unchanged beside the route id; for example srid 7 and mt 0 request
        // getSharedRouteReviews.jsp?ri=7&mt=0, and a parsed reply comes back as
        // MSG_GET_ROUTE_REVIEWS_RESPONSE.
        okHttpClient.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败，返回主线程
                Log.e("ChinaWalking","Failed to get group route's reviews ---");
                if(mHandler != null) {
                    //主线程传入请求失败消息
                    mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    //请求失败
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                } else {
                    String strResponseBody = response.body().string(); //获取服务器返回的字符串
                    ResponseBean responseBean = null;
                    try{
                        responseBean = JSON.parseObject(strResponseBody,ResponseBean.class);
                    }catch (JSONException ex){
                        //转换异常体
                        Log.e("ChinaWalking","JSONException",ex);
                    }
                    if(mHandler != null){
                        // Only a non-null bean is forwarded; the handler has to cast msg.obj back
                        // to ResponseBean.
                        if(responseBean != null){
                            //将服务器返回的评论结果传回主线程
                            Message msg = mHandler.obtainMessage(GP.MSG_GET_ROUTE_REVIEWS_RESPONSE,responseBean);
                            mHandler.sendMessage(msg);
                        }else{
                            //传递报错
                            mHandler.sendEmptyMessage(GP.MSG_PARSE_RESPONSE_ERROR); //报错代码198
                        }
                    }
                }
            }
        });
    }

    //重命名共享路线
    public void renameSharedRoute(long srid, String strAid,
                                  String strName, String strDesc,
                                  int iType){
        //名称和描述可能含有特殊字符，需要转码
        String strNameEncoded = strName;
        // Both values start as the raw input, so if encoding throws, the unencoded text is still
        // sent.
        String strDescEncoded = strDesc;
        // One try covers both calls, so when the first throws, the description stays unencoded as
        // well.
        try {
            // URLEncoder applies form encoding, so a space becomes "+"; for example "West Lake" is
            // sent as West+Lake.
            strNameEncoded = URLEncoder.encode(strName,"UTF-8");
            strDescEncoded = URLEncoder.encode(strDesc,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("ChinaWalking","UTF-8 is not supported.");
        }
        //发起请求
        Request request = new Request.Builder()
                .url(getUrlOfRenameSharedRoute()+
                "?ri="+String.valueOf(srid)+
                "&im="+strAid+
                "&nm="+strNameEncoded+
                "&dc="+strDescEncoded+
                "&tp="+iType)
                .build();

        //请求执行
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Unlike the other updates, a rename sends no handler message on success; only
            // failures and non-2xx replies reach the UI, as MSG_NETWORK_ERROR.
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败，返回主线程
                Log.e("ChinaWalking","Failed to rename shared route---");
                if(mHandler != null) {
                    //主线程传入请求失败消息
                    mHandler.sendEmptyMessage(GP.MSG_NETWORK_ERROR); //报错代码199
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    //请求失败
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                } else {
                    // The body is read only to consume and close the response; the server's text
                    // is not inspected.
                    response.body().string(); //读取服务器返回的字符串
                }
            }
        });
    }

    //获取七牛上传token
    public String getQiniuToken(){
        // Returns what the last successful downloadQiniuToken stored, or null before that, so
        // callers should wait for MSG_UPLOAD_PHOTOS first.
        return uploadToken;
    }

    /**
     * Refreshes uploadToken in the background; the caller learns it is ready only through
     * MSG_UPLOAD_PHOTOS, and every failure path writes to the log without sending any handler
     * message.
     */
    public void downloadQiniuToken(){ //下载七牛云的上传token到内存中待命
        // This URL comes from QiniuConfig with a fixed host and page, not from urlPath, so it does
        // not follow the path taken from GP.
        String strUrl = QiniuConfig.getUrl("http://routes-server.example","/cr/jspp/qiniu/GetQiniuToken.jsp");
        Request request = new Request.Builder()
                .url(strUrl)
                .method("GET",null)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure leaves any earlier token in place, and nothing tells the UI
                // that the refresh failed.
                Log.e("ChinaWalking","Failed to get token! ",e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(!response.isSuccessful()){
                    Log.e("ChinaWalking","Error of get token : "+response.body().string());
                    throw new IOException("Unexpected code:" + response);
                }
                //下面开始用JSON处理收到的服务器返回信息，获取token
                try {
                    // The JSONObject constructor throws if the body is not a JSON object; the
                    // catch below handles that case.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    // getString throws when the tk key is missing, which jumps to the catch below,
                    // so uploadToken keeps its previous value and no message is sent.
                    uploadToken = jsonResponse.getString("tk"); //tk:token
                    if(mHandler != null) {
                        // The message carries no token; the handler is expected to fetch it
                        // through getQiniuToken.
                        mHandler.sendEmptyMessage(GP.MSG_UPLOAD_PHOTOS); //返回主线程tk获取成功的信号
                    }
                }catch (org.json.JSONException e){
                    Log.e("ChinaWalking","Exception of getting token:",e);
                }
            }
        });
    }

    //获取新建群组的URL
    private String getUrlOfGroupBuilding(){
        // POST target of uploadGroupBuilding, made by plain concatenation onto urlPath.
        return urlPath+"uploadGroupBuilding.jsp";
    }

    //获取加入群组的URL
    private String getUrlOfGroupJoining(){
        // POST target of uploadGroupJoining, with the page name taken exactly as written here.
        return urlPath+"uploadGroupJoining2.jsp";
    }

    //获取共享群组路线列表的URL
    private String getUrlOfSharedGroupRoutes(){
        // Base of the GET built by downloadGroupRoutes, which appends gi and st.
        return urlPath+"getSharedRoutes.jsp";
    }

    //获取共享路线星级评论的URL
    private String getUrlOfStarsReviews(){
        // Base of the GET built by downloadStarsReviews, which appends gi.
        return urlPath+"getStarsReviews.jsp";
    }

    //获取共享路线详细信息的URL
    private String getUrlOfSharedRouteDetail(){
        // Base of the GET built by downloadGroupRouteDetail, which appends ri.
        return urlPath+"getSharedRouteDetail.jsp";
    }

    //上传某共享路线的星级评价
    private String getUrlOfUploadGroupRouteStar(){
        // Base of the GET built by uploadGroupRouteStar, which appends ri, st and ai.
        return urlPath+"uploadGroupRouteStar.jsp";
    }

    //上传某共享路线的评论
    private String getUrlOfUploadGroupRouteReview(){
        // POST target of uploadGroupRouteReview.
        return urlPath+"uploadGroupRouteReview.jsp";
    }

    //上传路线URL
    private String getUrlOfUploadRoute(){
        // POST target of uploadRoute.
        return urlPath+"uploadRouteToShare.jsp";
    }

    //向某群组共享一条路线URL
    private String getUrlOfShareRouteWithGroup(){
        // Base of the GET built by shareRouteWithGroup, which appends ri and gi.
        return urlPath+"shareRouteWithGroup.jsp";
    }

    //获取共享路线的所有评论URL
    private String getUrlOfGroupRouteReviews(){
        // Base of the GET built by getGroupRouteReviews, which appends ri and mt.
        return urlPath+"getSharedRouteReviews.jsp";
    }

    //向远程服务器报备付款的URL
    private String getUrlOfUploadPayment(){
        // Base of the GET built by uploadPayment, which appends ai, nm, vsn, sku and p.
        return urlPath+"uploadPayment.jsp";
    }

    //重命名共享路线的URL
    private String getUrlOfRenameSharedRoute(){
        // Base of the GET built by renameSharedRoute, which appends ri, im, nm, dc and tp.
        return urlPath+"renameSharedRoute.jsp";
    }
}
