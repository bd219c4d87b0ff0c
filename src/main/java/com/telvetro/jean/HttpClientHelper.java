/*
 * Runs HTTP GET and POST requests on a new background thread per call and passes the response body
 * to a callback. The public Get, Post and Post_* overloads turn their input (a UTF-8 string, JSON
 * from Gson, or a URL-encoded form) into bytes. They also wrap the callback so it receives bytes
 * or a UTF-8 string, and every path ends in SimpleInvoke. SimpleInvoke resolves the ReqOption
 * defaults and starts the thread. On that thread it repeats SyncSimpleInvokeRaw, which opens one
 * HttpURLConnection, writes the body and reads the whole response, until a result arrives or the
 * attempts run out. The callback receives null for a transport failure or a malformed URL, and in
 * the Get and Post wrappers also for a status of 300 or above. ReqOption is a chained builder that
 * carries timeouts, retries, headers, the content type and progress callbacks; SimpleInvoke and
 * the content-type helpers write into it.
 */
package com.telvetro.jean;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientHelper {

    public static final String METHOD_GET="GET";
    public static final String METHOD_POST="POST";

    public static final int HTTP_STATUS_OK=200;
    public static final int HTTP_STATUS_NOT_FOUND =404;
    public static final int HTTP_STATUS_SERVER_INTERNAL_ERROR=500;

    public static final String Content_Type_Form="application/x-www-form-urlencoded; charset=UTF-8";
    public static final String Content_Type_Binary = "application/octet-stream";
    public static final String Content_Type_Json="application/json; charset=UTF-8";
    public static final String Content_Type_PlainText="text/plain; charset=UTF-8";
    public static final String Content_Type_Xml="text/xml; charset=UTF-8";
    public static final String Content_Type_Html="text/html; charset=UTF-8";

    /**
     * SimpleInvoke uses these defaults when the matching ReqOption field is negative, as it is in
     * a fresh ReqOption. With 60 attempts whose starts are spaced by the 5000 ms timeout, a
     * request that keeps failing quickly is retried for at least about 295 s.
     */
    private static final int DEFAULT_RETRY_COUNT=60;
    private static final long DEFAULT_TIME_OUT_MS=5000;
    private static final long DEFAULT_DOWNLOAD_BYTE_REPORT_INTERVAL_MS=500;

    /**
     * 8 KB (8192-byte) read buffer, used only for responses whose length is unknown.
     */
    private static final int BUFF_SIZE= StreamHelper.KB *8;

    private static final String TAG= HttpClientHelper.class.getSimpleName();

    //noinspection unused
    public static Thread Get(String strUrl, Do.V1<byte[]> ackAction)
    {
        return Get( strUrl, ackAction, null);
    }

    //noinspection WeakerAccess
    public static Thread Get(final String strUrl, final Do.V1<byte[]> ackAction, ReqOption option)
    {
        // ackAction gets the body bytes only for a status below 300. A transport failure, a
        // malformed URL and a status of 300 or above all give null, so the caller cannot tell them
        // apart. The callback runs on the worker thread that SimpleInvoke starts.
        return SimpleInvoke(METHOD_GET, strUrl, null, new Do.V1<SimpleHttpResult>() {
            @Override
            public void Do(SimpleHttpResult x) {

                if(x==null)
                {
                    ackAction.Do(null);
                }
                else
                {
                    if (x.code>=300)
                    { //例如 404 NOT FOUND / 500 SERVER INTERNAL ERROR ...
                        ackAction.Do(null);
                    }
                    else
                    {
                        ackAction.Do(x.data);
                    }
                }
            }
        },option);
    }

    public static Thread Get_Utf8(String strUrl, final Do.V1<String> ackAction)
    {
        return Get_Utf8(strUrl,ackAction,null);
    }

    public static Thread Get_Utf8(String strUrl, final Do.V1<String> ackAction, ReqOption option)
    {
        // Decodes the body as UTF-8 whatever charset the server declares; a null passes through
        // unchanged.
        return Get(strUrl, new Do.V1<byte[]>() {
            @Override
            public void Do(byte[] param) {
                if (param != null)
                {
                    ackAction.Do(new String(param, StandardCharsets.UTF_8));
                }
                else
                {
                    ackAction.Do(null);
                }
            }
        }, option);
    }

    private static String BakeUrl_ByDisableProxyCacheMode(boolean bDisableProxyCache,String strUrl)
    {
        if (!bDisableProxyCache)
        {
            return strUrl;
        }

        StringBuilder builder=new StringBuilder();

        boolean bHasPara=strUrl.contains("?");

        if(bHasPara)
        {
            builder.append("&");
        }
        else
        {
            builder.append("?");
        }

        builder.append("disable-proxy-cache-mode=")
                .append(DateHelper.getCurUtcMs());

        String paraStr=builder.toString();

        if(strUrl.contains("#"))
        {
            strUrl=strUrl.replace("#",paraStr+"#");
        }
        else
        {
            strUrl+=paraStr;
        }

        return strUrl;
    }

    /**
     * Performs one blocking request and reads the whole body into memory. It returns a result
     * holding the code, plus the data when the code is below 300. After logging any IOException it
     * returns null. It rethrows MalformedURLException so that SimpleInvoke can stop without
     * retrying. option must be non-null; its only caller passes a resolved one.
     */
    private static SimpleHttpResult SyncSimpleInvokeRaw(String method, String strUrl, byte[] outdata, long lTimeOutMs, final ReqOption option)
            throws MalformedURLException
    {
        SimpleHttpResult httpResult=null;
        // Running byte total and time of the last progress report, both updated by
        // TryReportDownloadByte through their content field. The report time starts at 0, so the
        // first chunk read normally triggers a report.
        Box.B1<Integer> downloadedBytes_iSum = new Box.B1<>(0);
        Box.B1<Long> sentDownloadByteReport_ticks=new Box.B1<>(0L);

        try
        {

            // The cache-busting parameter is added only to the URL actually sent; the retry log
            // lines in SimpleInvoke still show strUrl.
            String urlToSend=BakeUrl_ByDisableProxyCacheMode(option.bDisableProxyCache,strUrl);

            URL serverUrl = new URL(urlToSend);        // Create URL
            HttpURLConnection urlConn = (HttpURLConnection) serverUrl.openConnection();        // Create connection

            // The same value serves as both the connect timeout and the read timeout, each applied
            // on its own; for HttpURLConnection, 0 means no timeout.
            final int iTimeout=(int)lTimeOutMs;
            urlConn.setConnectTimeout(iTimeout);
            urlConn.setReadTimeout(iTimeout);
            urlConn.setRequestMethod(method);

            if(option.contentType!=null)
            {
                urlConn.setRequestProperty("Content-Type", option.contentType);
            }

            if (option.bDisableProxyCache)
            {
                urlConn.setRequestProperty("Cache-Control", "no-cache, no-store");//disable-proxy-cache
            }

            if(option.headerMap!=null)
            {
                for(Map.Entry<String,String> h:option.headerMap.entrySet())
                {
                    urlConn.setRequestProperty(h.getKey(),h.getValue());
                }
            }

            // Content-Length is declared for every POST, as 0 when there is no body, and for any
            // method that carries outdata.
            if(outdata!=null||METHOD_POST.equals(method))
            {

                int iBodyLength = 0;
                if (outdata != null)
                {
                    iBodyLength = outdata.length;
                }

                urlConn.setRequestProperty("Content-Length", Integer.toString(iBodyLength));
            }

            urlConn.setDoOutput(outdata != null); // Triggers POST.
            urlConn.setDoInput(true);

            urlConn.connect();


            if(outdata!=null)
            {
                // Closing the stream through try-with-resources completes the request body before
                // the response is read.
                try (OutputStream os=urlConn.getOutputStream())
                {
                    os.write(outdata);
                }
            }




            if (true)
            {
                httpResult=new SimpleHttpResult();
                httpResult.urlConnCls=urlConn.getClass();
                // getResponseCode blocks until the status line arrives, bounded by the read
                // timeout.
                httpResult.code= urlConn.getResponseCode();

                // For 300 and above the body is not read, so data stays null. SimpleInvoke still
                // treats this as a delivered result and does not retry.
                if(httpResult.code>=300)
                {
                    //例如 404 NOT FOUND / 500 SERVER INTERNAL ERROR ...
                    return httpResult;
                }

                InputStream is=null;

                try
                {
                    is = urlConn.getInputStream();
                    int iReadLength=0;//读取的数据长度(returned value from read)
                    final byte[] binary;
                    // getContentLength is -1 when the server sends no Content-Length (chunked
                    // transfer, for example), which selects the read-to-end path below.
                    final int iLength = urlConn.getContentLength();

                    if (iLength < 0)
                    {
                        //长度未知时采用 stream 的读取方式
                        //这在读取一般的 http 内容是可以的。

                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        byte[] data = new byte[BUFF_SIZE];

                        boolean bReadBinaryCompleted = false;
                        while (!bReadBinaryCompleted)
                        {
                            iReadLength = is.read(data, 0, data.length);
                            if (iReadLength < 0)
                            {
                                bReadBinaryCompleted = true;
                                break;
                            }

                            os.write(data, 0, iReadLength);
                            TryReportDownloadByte(downloadedBytes_iSum,iReadLength,sentDownloadByteReport_ticks,option);
                        }

                        os.close();
                        binary = os.toByteArray();
                    }
                    else
                    {
                        //准备读取这么多个字节：
                        binary=new byte[iLength];
                        // Fills one preallocated array of exactly iLength bytes. Each read may
                        // return fewer bytes than asked, so the offset and the remaining count
                        // both move forward: 10000 bytes can arrive as 8192 and then 1808. A
                        // Content-Length of 0 gives an empty array and skips the loop.
                        int iNeedForReadCount = iLength;
                        int iAlreadyReadByteSum=0;

                        while (iNeedForReadCount>0)
                        {
                            iReadLength = is.read(binary, iAlreadyReadByteSum,
                                    iNeedForReadCount);
                            //给 offset 参数很重要！不给就是完全不一样的结果了！
                            if (iReadLength < 0)
                            {
                                //读取不到足够数量的字节:
                                throw new IOException();
                            }

                            iAlreadyReadByteSum+=iReadLength;
                            iNeedForReadCount-=iReadLength;
                            TryReportDownloadByte(downloadedBytes_iSum,iReadLength,sentDownloadByteReport_ticks,option);
                        }
                    }

                    httpResult.data=binary;

                }
                finally
                {
                    if(is!=null)
                    {
                        is.close();
                    }
                }
            }

        }
        catch (MalformedURLException e)
        {
            // Caught on its own and rethrown because it is a subclass of IOException and would
            // otherwise fall into the catch below.
            throw e;
        }
        catch (IOException e)
        {
            // Any other I/O failure, including timeouts and a body shorter than Content-Length, is
            // logged at warning level and reported as null, which leads to a retry.
            Log.w(TAG,e.getClass().getSimpleName()+": "+e.getMessage());
            return null;
        }

        return httpResult;
    }

    /**
     * Adds every chunk to the running total. It calls downloadByteReportAction at most once per
     * interval, and only when strictly more than lDownloadByteReportIntervalMs has passed since
     * the last report. With 500 ms, chunks arriving 200 and 600 ms after a report trigger one
     * report, at 600 ms, carrying the cumulative total. Bytes read after the last report are not
     * reported when the body ends.
     */
    private static void TryReportDownloadByte(Box.B1<Integer> downloadedBytes_iSum
    ,final int iReadLength, Box.B1<Long> sentDownloadByteReport_ticks
    ,final ReqOption option)
    {
        downloadedBytes_iSum.content+=iReadLength;
        if(option.downloadByteReportAction!=null)
        {
            final long curTicks= DateHelper.getCurUtcMs();
            if(curTicks-sentDownloadByteReport_ticks.content>option.lDownloadByteReportIntervalMs)
            {
                option.downloadByteReportAction.Do(downloadedBytes_iSum.content);
                sentDownloadByteReport_ticks.content=curTicks;
            }
        }
    }

    /**
     * Builds key=value pairs joined by '&' in the map's iteration order, with each side
     * URL-encoded as UTF-8 and spaces written as '+'. For example, {"a b": "x&y"} gives a+b=x%26y.
     * An empty map gives an empty string, and a null key or value makes URLEncoder throw
     * NullPointerException.
     */
    public static String MakeUrlParamString_WithUrlEncode(final Map<String,String> paramMap)
    {
        StringBuilder builder=new StringBuilder();

        for(Map.Entry<String,String> pair:paramMap.entrySet())
        {
            if(builder.length()!=0)
            {
                builder.append('&');
            }

            String key=pair.getKey();
            String value=pair.getValue();

            try
            {
                String keyEncoded= URLEncoder.encode(key, StandardCharsets.UTF_8.name());
                String valueEncoded= URLEncoder.encode(value, StandardCharsets.UTF_8.name());

                builder.append(keyEncoded);
                builder.append('=');
                builder.append(valueEncoded);
            }
            catch (UnsupportedEncodingException e)
            {
                //不应该发生。
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    public static Thread Post_Json(final String strUrl,Object bean,final Do.V1<String> ackAction)
    {
        return Post_Json(strUrl,bean, ackAction,null);
    }

    public static Thread Post_Json(final String strUrl,Object bean,final Do.V1<String> ackAction
            ,ReqOption option)
    {
        // Gson serializes bean with its default settings; the JSON text is then sent as a UTF-8
        // body labelled with the JSON content type.
        Gson gson=new Gson();
        String json=gson.toJson(bean);

        return Post_Utf8_WithContentType(strUrl,json, ackAction, option, Content_Type_Json);
    }

    public static Thread Post_PlainText(String strUrl,String str,final Do.V1<String> ackAction)
    {
        return Post_PlainText(strUrl,str, ackAction,null);
    }

    public static Thread Post_PlainText(String strUrl,String str,final Do.V1<String> ackAction
            , ReqOption option)
    {
        return Post_Utf8_WithContentType(strUrl,str, ackAction, option, Content_Type_PlainText);
    }

    /**
     * Creates a ReqOption when none is given. Otherwise it overwrites the caller's contentType in
     * place, so a reused option keeps the last content type set here.
     */
    private static Thread Post_Utf8_WithContentType(String strUrl,String str,final Do.V1<String> ackAction
            ,ReqOption option, String contentType)
    {
        if(option==null)
        {
            option=new ReqOption();
        }

        option.ChangeContentType(contentType);

        return Post_Utf8(strUrl,str, ackAction, option);
    }


    public static Thread Post_Utf8(String strUrl,String str,final Do.V1<String> ackAction ,ReqOption option)
    {
        // str must be non-null. The body is encoded as UTF-8 and the reply is decoded as UTF-8;
        // every case in which Post reports null also gives null here.
        byte[] outdata = str.getBytes(StandardCharsets.UTF_8);

        return Post(strUrl,outdata, new Do.V1<byte[]>() {
            @Override
            public void Do(byte[] param) {
                if (param != null)
                {
                    ackAction.Do(new String(param, StandardCharsets.UTF_8));
                }
                else
                {
                    ackAction.Do(null);
                }
            }
        }, option);
    }

    public static Thread Post_Form(String strUrl, final Map<String,String> paramMap
            ,final Do.V1<String> ackAction)
    {
        return Post_Form(strUrl,paramMap, ackAction,null);
    }

    public static Thread Post_Form(String strUrl, final Map<String,String> paramMap
            ,final Do.V1<String> ackAction, ReqOption option)
    {
        String str=MakeUrlParamString_WithUrlEncode(paramMap);

        return Post_Utf8_WithContentType(strUrl,str, ackAction, option, Content_Type_Form);
    }

    public static Thread Post_Binary(String strUrl,String str,final Do.V1<String> ackAction)
    {
        return Post_Binary(strUrl,str, ackAction,null);
    }

    public static Thread Post_Binary(String strUrl,String str,final Do.V1<String> ackAction
            , ReqOption option)
    {
        // Sends str as UTF-8 bytes labelled application/octet-stream and returns the reply decoded
        // as UTF-8.
        return Post_Utf8_WithContentType(strUrl,str, ackAction, option, Content_Type_Binary);
    }

    private static Thread Post_Binary_WithContentType(String strUrl,byte[] binary, final Do.V1<byte[]> ackAction
            ,ReqOption option, String contentType)
    {
        if(option==null)
        {
            option=new ReqOption();
        }

        option.ChangeContentType(contentType);

        return Post(strUrl,binary, ackAction, option);
    }

    public static Thread Post(String strUrl,byte[] binary,final Do.V1<byte[]> ackAction)
    {
        return Post(strUrl,binary,ackAction,null);
    }

    public static Thread Post(final String strUrl,final byte[] binary,final Do.V1<byte[]> ackAction
            ,ReqOption option)
    {
        // Uses the same status mapping as Get: body bytes below 300, null otherwise. A null binary
        // still sends a POST with Content-Length 0 but opens no output stream.
        return SimpleInvoke(METHOD_POST, strUrl, binary, new Do.V1<SimpleHttpResult>() {
            @Override
            public void Do(SimpleHttpResult x) {

                if(x==null)
                {
                    ackAction.Do(null);
                }
                else
                {
                    if (x.code >= 300)
                    { //例如 404 NOT FOUND / 500 SERVER INTERNAL ERROR ...
                        ackAction.Do(null);
                    }
                    else
                    {
                        ackAction.Do(x.data);
                    }
                }
            }
        },option);
    }

    /**
     * Returns the worker thread already started. The request, any retries and every call to
     * ackAction happen on that thread, so ackAction must not assume it runs on the caller's
     * thread.
     */
    public static Thread SimpleInvoke(final String method, final String strUrl, final byte[] outdata
            , final Do.V1<SimpleHttpResult> ackAction
            ,ReqOption option)
    {
        // A missing option is replaced by a fresh one. An option the caller passes is shared with
        // the worker thread and gets its report interval filled in below.
        final ReqOption reqOptionFinal=option==null?new ReqOption():option;

        final int iRetryCount = reqOptionFinal.iRetryCount < 0 ? DEFAULT_RETRY_COUNT : reqOptionFinal.iRetryCount;
        final long lTimeOutMs = reqOptionFinal.lTimeOutMs < 0 ? DEFAULT_TIME_OUT_MS : reqOptionFinal.lTimeOutMs;

        // The retry count and timeout are kept in locals, but the default interval is written back
        // into the option because TryReportDownloadByte reads it from there.
        if(reqOptionFinal.lDownloadByteReportIntervalMs<0)
        {
            reqOptionFinal.lDownloadByteReportIntervalMs=DEFAULT_DOWNLOAD_BYTE_REPORT_INTERVAL_MS;
        }


        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {

                SimpleHttpResult httpResult=null;
                long lastDispatchReqTicks=0;

                // Attempts continue until one yields a non-null result that ackAction accepts. An
                // iRetryCount of 0 means no attempt at all, which leaves httpResult null.
                for (int iRetry = 0; iRetry < iRetryCount; iRetry++)
                {
                    // Keeps attempt starts at least lTimeOutMs apart: with 5000 ms, an attempt
                    // that failed after 1200 ms is followed by a 3800 ms sleep. The first pass
                    // starts at once because lastDispatchReqTicks is 0.
                    long timeSpanToSleep=lastDispatchReqTicks+lTimeOutMs-System.currentTimeMillis();

                    if(timeSpanToSleep>0)
                    {
                        // An interrupt only cuts the wait short. The loop goes on to the next
                        // attempt, and the interrupt status is not kept.
                        try {
                            Thread.sleep(timeSpanToSleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    lastDispatchReqTicks=System.currentTimeMillis();

                    // retryWarningAction receives the index of the repeat: 1 for the second
                    // attempt.
                    if (iRetry > 0)
                    {
                        Log.w(TAG,"iRetry: " + iRetry + ", @ " + strUrl);
                        if (reqOptionFinal.retryWarningAction != null)
                        {
                            reqOptionFinal.retryWarningAction.Do(iRetry);
                        }
                    }

                    try
                    {
                        httpResult =SyncSimpleInvokeRaw(method, strUrl, outdata, lTimeOutMs, reqOptionFinal);
                    }
                    catch (MalformedURLException e)
                    {
                        // A malformed URL cannot succeed on a retry, so null is delivered once and
                        // the thread ends.
                        ackAction.Do(null);
                        return;
                    }

                    if(httpResult!=null)
                    {
                        // A ParseMalformationException from ackAction marks the result as
                        // unusable. Its message is logged and the request is sent again after the
                        // usual spacing. Any other exception from ackAction leaves run() and ends
                        // the worker thread.
                        try
                        {
                            ackAction.Do(httpResult);
                            break;
                        }
                        catch (ParseMalformationException e)
                        {
                            Log.w(TAG,e.getMessage());
                        }
                    }
                }

                // The last attempt failed in transfer, or none was allowed: the caller gets null,
                // as for a malformed URL. A callback that rejects it has no attempt left.
                if(httpResult==null)
                {
                    try
                    {
                        ackAction.Do(null);
                    }
                    catch (ParseMalformationException e)
                    {
                        Log.w(TAG,e.getMessage());
                    }
                }
            }
        });

        thread.start();
        return thread;
    }

    /**
     * Chained builder for per-request settings; each Change method stores its argument and returns
     * this. A value of -1 means the SimpleInvoke default applies. A null means no extra headers,
     * no explicit Content-Type or no callback.
     */
    public static class ReqOption
    {
        int iRetryCount=-1;
        long lTimeOutMs=-1;
        /**
         * Applied after Content-Type and Cache-Control, so an entry for either header replaces the
         * value set from contentType or bDisableProxyCache.
         */
        Map<String,String> headerMap=null;
        String contentType=null;
        /**
         * When true, every attempt gets a fresh query parameter and a Cache-Control: no-cache,
         * no-store header.
         */
        boolean bDisableProxyCache=false;
        Do.V1<Integer> retryWarningAction =null;
        Do.V1<Integer> downloadByteReportAction=null;
        long lDownloadByteReportIntervalMs=-1;

        public ReqOption ChangeRetryCount(int iRetryCount) {
            this.iRetryCount = iRetryCount;
            return this;
        }

        public ReqOption ChangeTimeOutMs(long lTimeOutMs) {
            this.lTimeOutMs = lTimeOutMs;
            return this;
        }

        public ReqOption ChangeHeaderMap(Map<String, String> headerMap) {
            this.headerMap = headerMap;
            return this;
        }

        public ReqOption ChangeContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public ReqOption ChangeDisableProxyCache(boolean bDisableProxyCache) {
            this.bDisableProxyCache = bDisableProxyCache;
            return this;
        }

        public ReqOption ChangeRetryWarningAction(Do.V1<Integer> retryWarningAction) {
            this.retryWarningAction = retryWarningAction;
            return this;
        }

        public ReqOption ChangeDownloadByteReportAction(Do.V1<Integer> downloadByteReportAction) {
            this.downloadByteReportAction = downloadByteReportAction;
            return this;
        }
    }

    /**
     * One response: the status code, the body (null when the status is 300 or above) and the
     * runtime class of the connection used.
     */
    static class SimpleHttpResult
    {
        public int code;
        public byte[] data;
        public Class<? extends URLConnection> urlConnCls;
    }

}
