/*
 * Runs the startup chain on the splash screen, one step after another, each started from the
 * previous step's success callback. It fetches the domain entry list and picks a domain, then
 * polls that domain's maintenance file until the site is open or GM mode is on. Next it loads the
 * domain injection, then updates the HotSo payload on a worker thread while sending device
 * information. Only then does it hand control back to the splash activity. The views and the
 * shared reqOption are read across these steps. The steps hop to the UI thread through the host
 * activity, and a detached fragment ends the chain.
 */
package com.telvetro.ace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.acesdk.R;
import com.telvetro.hotgo.CheckHashItem;
import com.telvetro.hotgo.HotGoExceptionAbstract;
import com.telvetro.hotgo.HotGoException_File;
import com.telvetro.hotgo.HotGoException_Net;
import com.telvetro.hotgo.HotGoResolverAbstract;
import com.telvetro.hotgo.VerInfo;
import com.telvetro.hotso.HotSoResolver;
import com.telvetro.jean.Box;
import com.telvetro.jean.DateHelper;
import com.telvetro.jean.Do;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.jean.Md5Helper;
import com.telvetro.jean.ParseMalformationException;
import com.telvetro.jean.StringHelper;
import com.telvetro.jean.ThreadHelper;
import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.jean.android.BrowserHelper;
import com.telvetro.jean.android.LocaleHelper;
import com.telvetro.jean.android.ResourcesHelper;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.telvetro.support.DeviceHelper;
import com.telvetro.support.TempActiveHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * A sub-fragment of the splash activity. Its only output is the call to
 * S8_WhenStrapLoaderFragmentOver in S9_Finished, which is reached only when every step has
 * succeeded.
 */
public class StrapLoaderFragment extends AceSplashActivitySubFragmentAbstract {
    private static final String TAG = StrapLoaderFragment.class.getSimpleName();

    /**
     * Fetched from the product folder under the web data root, as
     * root/productId/domain_entry.json.
     */
    private static final String DOMAIN_ENTRY_FILE = "domain_entry.json";
    private static final String MAINTENANCE_VAR_FILE = "maintenance_variable.json";
    /**
     * Appended to the injected BBS server URL when the guest customer-service button is tapped.
     */
    private static final String GUEST_CS_SUB_URL = "forum.php?forumlist=1";

    /**
     * A site under maintenance is re-polled once a minute.
     */
    private static final long RE_REQ_MAINTENANCE_SPMS = DateHelper.MS_PER_MINUTE;
    /**
     * Passed to CheckOrCreateData_ByConcurrent in the resolver thread.
     */
    private static final int PAY_LOAD_CONCURRENT_COUNT = 5;
    /**
     * The retry count at which the network tip appears. With the value 2, retry counts 0 and 1 are
     * silent and 2 or more show the tip.
     */
    private static final int RETRY_WARNING_COUNT = 2;

    //region View
    private TextView tvMaintenanceMessage;
    private TextView tvLoadingFileName;
    private ProgressBar pgbResolveProgress;
    private TextView tvVersion;
    private Button btnGuestCs;
    private TextView tvLowSdkDeviceId;
    private TextView tvTips;
    //endregion
    private String strWebDataRootUrl;
    /**
     * Shared by every GET and the device POST. It disables proxy caching so that maintenance and
     * entry files are fetched fresh, and it routes every retry count to TryToastRetryWarning.
     */
    private HttpClientHelper.ReqOption reqOption
            = new HttpClientHelper.ReqOption()
            .ChangeDisableProxyCache(true)
            .ChangeRetryWarningAction(new Do.V1<Integer>() {
                @Override
                public void Do(Integer nRetryCount) {
                    StrapLoaderFragment.this.TryToastRetryWarning(nRetryCount);
                }
            });

    /**
     * Written by the device-message callback and busy-polled by the resolver thread before
     * S9_Finished. It starts false, so the resolver thread waits until SendReqDeviceMsg has
     * answered.
     */
    private boolean bSendReqDeviceMsgFinished = false;

    //region life
    public static StrapLoaderFragment newInstance() {
        // The arguments bundle is empty, and nothing in this class reads it.
        StrapLoaderFragment fragment = new StrapLoaderFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept public with no arguments so that the framework can re-create the fragment.
     */
    public StrapLoaderFragment() {
        // Required empty public constructor
    }

    /**
     * Only caches the view references. Visibility and content are set later in onActivityCreated,
     * so the fields are null before this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View currentView = inflater.inflate(R.layout.fragment_strap_loader, container, false);
        tvMaintenanceMessage = currentView.findViewById(R.id.strap_loader_tvMaintenanceMessage);
        tvLoadingFileName = currentView.findViewById(R.id.strap_loader_tvLoadingFileName);
        pgbResolveProgress = currentView.findViewById(R.id.strap_loader_pgbResolveProgress);
        tvVersion = currentView.findViewById(R.id.strap_loader_tvVersion);
        btnGuestCs = currentView.findViewById(R.id.strap_loader_btnGuestCs);
        tvLowSdkDeviceId = currentView.findViewById(R.id.strap_loader_tvLowSdkDeviceId);
        tvTips = currentView.findViewById(R.id.strap_loader_tvTips);
        return currentView;
    }

    /**
     * Starts the chain here rather than in onCreateView because the root URL and the root view
     * listener need the activity and the inflated view to exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached once. Every later step builds its URL from this root, so a change to the product
        // URL only takes effect on the next run.
        this.strWebDataRootUrl = LowSdkEnvir.Product.getRec().GetUrl().GetWebDataRootUrl();

        // 设置可见性
        {
            // Everything but the file-name line starts hidden. Each later step reveals its own
            // widget when it has data.
            btnGuestCs.setVisibility(View.INVISIBLE);
            tvLowSdkDeviceId.setVisibility(View.INVISIBLE);
            tvVersion.setVisibility(View.INVISIBLE);
            tvMaintenanceMessage.setVisibility(View.INVISIBLE);
            tvLoadingFileName.setVisibility(View.VISIBLE);
            tvLoadingFileName.setText("");
            pgbResolveProgress.setVisibility(View.INVISIBLE);
            tvTips.setVisibility(View.INVISIBLE);
        }

        // Tapping anywhere on the root view hides the retry tip that TryToastRetryWarning may have
        // shown.
        this.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrapLoaderFragment.this.tvTips.setVisibility(View.INVISIBLE);
            }
        });//默认点哪都消失Tips

        // This is the first step. S2, S3, S5 and S9 follow only through success callbacks, never
        // directly.
        this.S1_LoadDomainEntry();

        return;
    }

    /**
     * Downloads the domain entry list and chooses the domain id that S2 and S3 use as a URL
     * folder.
     */
    private void S1_LoadDomainEntry() {
        Log.d(TAG, "S1_LoadDomainEntry() begin.");

        // The URL is root/LowSdkProductId/domain_entry.json. Only the success callback is given,
        // so a failed fetch never reaches S2.
        HttpClientHelper.Get_Utf8(strWebDataRootUrl
                        + "/" + LowSdkEnvir.Product.getRec().LowSdkProductId
                        + "/" + DOMAIN_ENTRY_FILE,
                new Do.V1<String>() {
                    @Override
                    public void Do(String strReceivedFileContent) {
                        try {
                            // SetUp must run before getRec, because the entry list that is read
                            // below comes from this parse.
                            LowSdkEnvir.DomainEntryVar.SetUp(strReceivedFileContent);
                            LowSdkEnvir.DomainEntryVar.Rec curDomainEntryVar = LowSdkEnvir.DomainEntryVar.getRec();

                            //查看上次SP记录的
                            String strSelectedDomainId = AceUtils.GetSharedPrefs_WithDes(
                                    AceSplashActivityAbstract.EnSharedPrefsKey.SELECTED_DOMAIN_ENTRY.toString());
                            // A saved choice is kept only if it still names an entry in the fresh
                            // list. For example, saved "x" with entries a and b is reset to null,
                            // and the default search below runs.
                            if (!StringHelper.IsNullOrEmpty(strSelectedDomainId)) {
                                boolean beFound = false;
                                for (LowSdkEnvir.DomainEntryVar.Rec.Entry iterElement : curDomainEntryVar.entry_list) {
                                    if (strSelectedDomainId.equals(iterElement.domain_id)) {
                                        beFound = true;
                                        break;
                                    }
                                }
                                if (!beFound) {
                                    Log.w(TAG, "SelectedDomainId not in entry_list"
                                            + ", strSelectedDomainId: " + strSelectedDomainId);
                                    strSelectedDomainId = null;
                                }
                            }

                            // 用default的作为SelectedDomainId
                            if (StringHelper.IsNullOrEmpty(strSelectedDomainId)) {
                                // The first entry with a non-zero default_flag wins. With entries
                                // a(0), b(1), c(1) and no saved id, b is chosen. If no entry is
                                // flagged, the id stays null or empty.
                                for (LowSdkEnvir.DomainEntryVar.Rec.Entry iterElement : curDomainEntryVar.entry_list) {
                                    if (iterElement.default_flag != 0) {
                                        strSelectedDomainId = iterElement.domain_id;
                                        Log.w(TAG, "No SelectedDomainId use default"
                                                + ", strSelectedDomainId: " + strSelectedDomainId);
                                        break;
                                    }
                                }
                            }

                            final String finalStrSelectedDomainId = strSelectedDomainId;
                            // The callback hops to the UI thread through the host activity. When
                            // the fragment is detached, S2 is never started.
                            if (StrapLoaderFragment.this.getActivity() != null) {
                                StrapLoaderFragment.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                StrapLoaderFragment.this.S2_CheckMaintenance(finalStrSelectedDomainId);
                                            }
                                        }
                                );
                            }
                        } catch (JsonParseException e) {
                            // Wraps Gson's parse error, so a malformed entry file surfaces as
                            // ParseMalformationException from inside the callback.
                            throw new ParseMalformationException(e);
                        }
                    }
                }, reqOption);
    }

    /**
     * Fetches root/domainId/maintenance_variable.json and either waits, re-polling itself, or goes
     * on to S3 with the injection file name from the same file.
     */
    private void S2_CheckMaintenance(String strSelectedDomainId) {
        Log.d(TAG, "S2_CheckMaintenance() begin.");

        HttpClientHelper.Get_Utf8(strWebDataRootUrl
                        + "/" + strSelectedDomainId
                        + "/" + MAINTENANCE_VAR_FILE,
                new Do.V1<String>() {
                    @Override
                    public void Do(String strReceivedFileContent) {
                        try {
                            // Gson returns null for empty content, so the check below turns an
                            // empty file into the same parse failure as bad JSON.
                            final MaintenanceVar var = new Gson().fromJson(strReceivedFileContent
                                    , MaintenanceVar.class);
                            if (var == null) {
                                throw new JsonParseException(MaintenanceVar.class.getSimpleName() + " var == null");
                            }

                            // A detached fragment ends the chain, re-polls included.
                            Activity act = StrapLoaderFragment.this.getActivity();
                            if (act == null) {
                                return;
                            }
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the exact value 1 means maintenance. A missing
                                    // maintenance_flag decodes to 0, and the chain continues.
                                    if (var.maintenance_flag == 1) {

                                        // In GM mode the maintenance wait is skipped with a short
                                        // toast, and S3 runs at once.
                                        if (LowSdkStrapSlnHelper.GetOrReadGmMode()) {
                                            Log.d(TAG, "GM模式绕过Maintencance等待。");
                                            Toast.makeText(StrapLoaderFragment.this.getActivity()
                                                    , "GM模式绕过Maintencance等待。"
                                                    , Toast.LENGTH_SHORT).show();
                                            StrapLoaderFragment.this.S3_DomainInjection(strSelectedDomainId
                                                    , var.domain_injection_file_path_name);
                                        } else {
                                            tvMaintenanceMessage.setVisibility(View.VISIBLE);
                                            // Chooses the simplified-Chinese text only for that
                                            // region, and maintenance_text_en for every other
                                            // locale.
                                            if (true == LocaleHelper.IsSimplifiedChineseRegion()) {
                                                tvMaintenanceMessage.setText(var.maintenance_text);
                                            } else {
                                                tvMaintenanceMessage.setText(var.maintenance_text_en);
                                            }
                                            // This Handler is created inside the UI-thread
                                            // runnable, so the re-poll runs on the main looper one
                                            // minute later. The message stays visible until S3
                                            // hides it.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    StrapLoaderFragment.this.S2_CheckMaintenance(strSelectedDomainId);
                                                }
                                            }, RE_REQ_MAINTENANCE_SPMS);
                                        }

                                    } else {
                                        StrapLoaderFragment.this.S3_DomainInjection(strSelectedDomainId
                                                , var.domain_injection_file_path_name);
                                    }
                                }
                            });
                        } catch (JsonParseException e) {
                            throw new ParseMalformationException(e);
                        }
                    }
                }, reqOption);
    }

    /**
     * Despite its name, it shows the tvTips line instead of a toast. It is called both from
     * reqOption retries and from resolver URL retries, possibly off the UI thread, hence the
     * runOnUiThread hop.
     */
    private void TryToastRetryWarning(int nRetryCount) {
        if (nRetryCount >= RETRY_WARNING_COUNT) {
            Activity act = StrapLoaderFragment.this.getActivity();
            if (act == null) {
                return;
            }
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StrapLoaderFragment.this.tvTips.setVisibility(View.VISIBLE);
                    StrapLoaderFragment.this.tvTips.setText(R.string.strap_loader_network_retry_warning);
                }
            });
        }
    }

    /**
     * Loads the domain injection file into LowSdkEnvir.Domain. The guest button, the resolver
     * injection and the device POST all read their server URLs from it, so this must finish before
     * S5.
     */
    private void S3_DomainInjection(final String strSelectedDomainId
            , String strDomainInjectionFilePathName) {
        Log.d(TAG, "S3_DomainInjection() begin.");

        String strDomainInjectionUrl = strWebDataRootUrl
                + "/" + strSelectedDomainId
                + "/" + strDomainInjectionFilePathName;

        // Clears the maintenance message that S2 may have left visible during re-polling.
        tvMaintenanceMessage.setVisibility(View.INVISIBLE);

        HttpClientHelper.Get_Utf8(strDomainInjectionUrl,
                new Do.V1<String>() {
                    @Override
                    public void Do(String content) {
                        try {
                            // SetUp runs before the activity check, so the domain record is filled
                            // in even when the fragment is already detached.
                            LowSdkEnvir.Domain.SetUp(content);
                            Activity act = StrapLoaderFragment.this.getActivity();
                            if (act == null) {
                                return;
                            }
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The guest button is shown only when DisableGuestCs is 0.
                                    // Otherwise it stays invisible and has no listener.
                                    if (LowSdkEnvir.Channel.getRec().DisableGuestCs == 0) {
                                        StrapLoaderFragment.this.btnGuestCs.setVisibility(View.VISIBLE);
                                        StrapLoaderFragment.this.btnGuestCs.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The URL is built at tap time from the injected BBS
                                                // server URL, for example
                                                // bbsUrl/forum.php?forumlist=1.
                                                String url = LowSdkEnvir.Domain.getRec().GetInjectionUrl().BbsServerUrl
                                                        + "/" + GUEST_CS_SUB_URL;
                                                BrowserHelper.OpenUrl(StrapLoaderFragment.this.getActivity(), url);
                                            }
                                        });
                                    }
                                    StrapLoaderFragment.this.tvLowSdkDeviceId.setVisibility(View.VISIBLE);
                                    StrapLoaderFragment.this.tvLowSdkDeviceId.setText(DeviceHelper.GetDeviceId());
                                    // Starts the resolver thread from the UI thread, after the
                                    // device id line has been filled in.
                                    StrapLoaderFragment.this.S5_ResolveHotSo();
                                }
                            });
                        } catch (JsonParseException e) {
                            throw new ParseMalformationException(e);
                        }
                    }
                }, reqOption);
    }

    /**
     * Reports the OS, model, build-time and runtime versions, channel, device id and temp active
     * id to the logic server. It is called on the resolver thread after SyncSetUp, so
     * HotSoResolver.Self() and its web version exist.
     */
    private void SendReqDeviceMsg() {
        HttpCmd.ReqDeviceMsg req = new HttpCmd.ReqDeviceMsg();

        req.os = ApplicationHelper.getOsLabel();
        req.model = ApplicationHelper.getModelLabel();

        // Build-time versions come from the product record. Runtime versions come from the HotSo
        // repo's web check item, so the two can differ after an update.
        VerInfo buildVerInfo = LowSdkEnvir.Product.getRec().GetBuildTimeVerInfo();
        req.buildTimeVersionAppCode = buildVerInfo.getApp();
        req.buildTimeVersionDllCode = buildVerInfo.getDll();

        VerInfo curHotsoVerInfo = VerInfo.Parse(HotSoResolver.Self().GetRepoCheckVarItem_FromWeb().buildtime_version);

        req.runtimeVersionAppCode = curHotsoVerInfo.getApp();
        req.runtimeVersionDllCode = curHotsoVerInfo.getDll();

        // Channel
        req.jointChannelExpress = LowSdkEnvir.Joint.getRec().GetJointChannelExpress();
        req.deviceId = DeviceHelper.GetDeviceId();

        req.tempActiveId = TempActiveHelper.GetTempActiveId();

        // The POST goes to the injected logic server URL plus the ReqDeviceMsg command name, using
        // the same reqOption as the GETs.
        HttpCmd.Post(LowSdkEnvir.Domain.getRec().GetInjectionUrl().LogicServerPureHttpUrl
                        + "/" + HttpCmd.HTTP_CMD_ReqDeviceMsg
                , req
                , HttpCmd.AckDeviceMsg.class
                , new Do.V1<HttpCmd.AckDeviceMsg>() {
                    @Override
                    public void Do(HttpCmd.AckDeviceMsg ack) {
                        // A null ack still marks the request finished, so the resolver thread's
                        // wait loop can end.
                        if (ack == null) {
                            bSendReqDeviceMsgFinished = true;
                            return;
                        }
                        Log.i(TAG, HttpCmd.AckDeviceMsg.class.getSimpleName()
                                + ".ret: " + ack.ret
                                + ", ack.formerTempActiveId: " + ack.formerTempActiveId);
                        // Server data is applied only on RET_OK. A non-empty former temp id
                        // replaces the local one, and the review spy flag is stored.
                        if (ack.ret == HttpCmd.RET_OK) {
                            if (!StringHelper.IsNullOrEmpty(ack.formerTempActiveId)) {
                                TempActiveHelper.SetTempActiveId(ack.formerTempActiveId);
                            }
                            LowSdkStrapSlnHelper.SetReviewSpyFlag(ack.reviewSpyFlag);
                        }
                        // Set for any ack, null or whatever ret is, so a failed request still
                        // lets the resolver thread finish.
                        bSendReqDeviceMsgFinished = true;
                    }
                }, reqOption);
    }

    /**
     * Runs the HotSo update on a worker thread named Thread-Resolve_HotSo. The steps are to set
     * up, report the device, show the versions, unmount, check or create payloads, mount, wait for
     * the device reply, and finish. Progress and errors reach the UI through the listener.
     */
    private void S5_ResolveHotSo() {
        Log.d(TAG, "S5_ResolveHotSo() begin.");

        pgbResolveProgress.setVisibility(View.VISIBLE);
        // Set from the resolver's exception callback; stops the flow before MountAll
        final Box.B1<Boolean> hotSoResolverMeetExceptionBox = new Box.B1<>(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The getters read LowSdkEnvir.Domain at each call rather than copying the URLs,
                // so they rely on S3 having set up the domain record.
                IAbRepoInjection abRepoInjection = new IAbRepoInjection() {
                    @Override
                    public String getWebUrl() {
                        return LowSdkEnvir.Domain.getRec().GetInjectionUrl().WebServerUrl;
                    }

                    @Override
                    public String getCdnUrl() {
                        return LowSdkEnvir.Domain.getRec().GetInjectionUrl().AssetBundleServerUrl;
                    }

                    @Override
                    public String getLowSdkDomainId() {
                        return LowSdkEnvir.Domain.getRec().LowSdkDomainId;
                    }
                };
                // Creates the resolver that HotSoResolver.Self() returns in the rest of this
                // method and in SendReqDeviceMsg, so New must come before any Self() call.
                HotSoResolver.New(abRepoInjection, new HotGoResolverAbstract.IListener() {
                    @Override
                    public void ReportCurrentCheckHashItem(final CheckHashItem checkHashItem) {
                        if (StrapLoaderFragment.this.getActivity() != null) {
                            StrapLoaderFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The tip shows an MD5 of the file path rather than the path
                                    // itself. A null item updates only the progress bar.
                                    if (checkHashItem != null) {
                                        String strTip = ResourcesHelper.GetString_ById(R.string.strap_loader_unziping_for)
                                                + "@"
                                                + Md5Helper.md5(checkHashItem.pathname);
                                        tvLoadingFileName.setText(strTip);
                                    }
                                    // Progress is the resolved-to-total ratio scaled to a whole
                                    // percent. For example, a ratio of 0.25 gives 25.
                                    float resolvedRatio = HotSoResolver.Self().getPrettyShowResolvedByteCount()
                                            / HotSoResolver.Self().getTotalByteCount();
                                    int nPercent = (int) (resolvedRatio * 100F);
                                    pgbResolveProgress.setProgress(nPercent);
                                }
                            });
                        }
                    }

                    // Payload results are ignored here. Progress comes only from
                    // ReportCurrentCheckHashItem.
                    @Override
                    public void ReportCheckOrCreatePayloadResult(HotGoResolverAbstract.CheckOrCreatePayloadResult result) {
                    }

                    @Override
                    public void ReportUrlRetry(int nRetryCount) {
                        StrapLoaderFragment.this.TryToastRetryWarning(nRetryCount);
                    }

                    @Override
                    public void CatchHotGoException(Thread t, HotGoExceptionAbstract hgea) {
                        // Setting the box makes the worker thread return before MountAll. The
                        // chain then stops, and the dialog below is the only way forward.
                        hotSoResolverMeetExceptionBox.content = true;
                        hgea.printStackTrace();

                        // Reports the caught exception and its thread to the CrashReport service
                        // before any UI work.
                        CrashReport.postCatchedException(hgea, t);

                        String strErrorTitle;
                        String strErrorMessage;

                        // File and network errors get localized title and description strings. Any
                        // other subclass shows the class name and the exception message.
                        if (hgea instanceof HotGoException_File) {
                            strErrorTitle = ResourcesHelper.GetString_ById(R.string.strap_loader_file_exception_title);
                            strErrorMessage = ResourcesHelper.GetString_ById(R.string.strap_loader_file_exception_desc);
                        } else if (hgea instanceof HotGoException_Net) {
                            strErrorTitle = ResourcesHelper.GetString_ById(R.string.strap_loader_network_exception_title);
                            strErrorMessage = ResourcesHelper.GetString_ById(R.string.strap_loader_network_exception_desc);
                        } else {
                            strErrorTitle = ResourcesHelper.GetString_ById(R.string.strap_loader_unknown_exception_title);
                            strErrorMessage = HotGoExceptionAbstract.class.getSimpleName()
                                    + ": " + hgea.getMessage();
                        }

                        // Guards the UI hop. If getActivity() is null, the exception is printed
                        // and no dialog appears.
                        try {
                            final String finalStrErrorTitle = strErrorTitle;
                            final String finalStrErrorMessage = strErrorMessage;
                            StrapLoaderFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is not cancelable, and its single button restarts
                                    // the app, so the user cannot go on past a resolver failure.
                                    final AlertDialog dialog = new AlertDialog.Builder(StrapLoaderFragment.this.getActivity())
                                            .setTitle(finalStrErrorTitle)
                                            .setMessage(finalStrErrorMessage)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.strap_loader_reboot
                                                    , new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            AceUtils.RestartThisApp();
                                                        }
                                                    }).create();
                                    dialog.show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                });
                // Runs synchronously on this worker thread before anything reads the web check
                // item or sends the device message.
                HotSoResolver.Self().SyncSetUp();
                // Only starts the POST. Its answer is awaited later by the flag loop, so the
                // device request overlaps the payload work.
                StrapLoaderFragment.this.SendReqDeviceMsg();
                // The user may have left the splash meanwhile; the thread then ends here.
                Activity act = StrapLoaderFragment.this.getActivity();
                if (act == null) {
                    return;
                }
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the build-time version and the web repo version as "build -> web".
                        StrapLoaderFragment.this.tvVersion.setVisibility(View.VISIBLE);
                        StrapLoaderFragment.this.tvVersion.setText(
                                LowSdkEnvir.Product.getRec().BuildTimeVersion
                                        + " -> " +
                                        HotSoResolver.Self().GetRepoCheckVarItem_FromWeb().buildtime_version
                        );
                    }
                });
                // Unmounts everything before payloads are checked or rebuilt. MountAll runs only
                // after CheckOrCreateData_ByConcurrent has finished without an exception.
                HotSoResolver.Self().UnMountAll();
                HotSoResolver.Self().CheckOrCreateData_ByConcurrent(PAY_LOAD_CONCURRENT_COUNT);
                // The exception callback may fire during the payload check. Returning here leaves
                // the files unmounted and never calls S9.
                if (hotSoResolverMeetExceptionBox.content) {
                    return;
                }
                HotSoResolver.Self().MountAll();

                Log.i(TAG, "TotalDownloadSpms : " + HotSoResolver.Self().getTotalDownloadSpms());
                Log.i(TAG, "TotalUnzipSpms    : " + HotSoResolver.Self().getTotalUnzipSpms());
                Log.i(TAG, "TotalPatchSpms    : " + HotSoResolver.Self().getTotalPatchSpms());

                // Polls every 200 ms until the device-message callback sets the flag. Every
                // callback path sets it, so only an unanswered request keeps this loop running.
                while (true != StrapLoaderFragment.this.bSendReqDeviceMsgFinished) {
                    ThreadHelper.Sleep_ForSimple(200);
                }

                // Read again, because the activity may have gone away during the mount and the
                // wait.
                act = StrapLoaderFragment.this.getActivity();
                if (act == null) {
                    return;
                }
                // Forces the bar to 100, since the last resolver report may have shown less.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StrapLoaderFragment.this.pgbResolveProgress.setProgress(100);
                        StrapLoaderFragment.this.S9_Finished();
                    }
                });
            }
        }, "Thread-Resolve_HotSo").start();
    }

    /**
     * The last step. It runs on the UI thread only after the payloads are mounted and the device
     * message has been answered.
     */
    private void S9_Finished() {
        Log.d(TAG, "S9_Finished() begin.");

        // Control passes back to the host splash activity, which owns what happens after this
        // fragment.
        this.getAceSplashActivity().S8_WhenStrapLoaderFragmentOver();
    }

    //endregion

    //region Subclass
    private static class MaintenanceVar {
        /**
         * Gson fills these fields by exact name from maintenance_variable.json. Missing keys leave
         * 0 or null.
         */
        public int maintenance_flag;
        public String maintenance_text;
        public String maintenance_text_en;
        /**
         * This is a path relative to the domain folder, joined in S3 as root/domainId/name.
         */
        public String domain_injection_file_path_name;
    }

    //endregion
}
