/*
 * Runs the app's startup sequence as a chain of stages, each calling the next directly or from a
 * callback. The optional strap console comes first. Then a temp-activation request is posted, the
 * splash background is shown and its polling handler starts, and stored privacy consent is
 * checked, with a dialog if it is missing. After consent, crash reporting may start and storage
 * permission is requested within a retry window. A launcher shortcut action is handled, and the
 * strap loader fragment is shown. The handler moves to the subclass's forward activity once a
 * minimum time has passed and the channel SDK, permission stage and loader are all done. Static
 * flags keep the console and forward state for the rest of the process.
 */
package com.telvetro.ace;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.telvetro.acesdk.R;
import com.telvetro.jean.DateHelper;
import com.telvetro.jean.Do;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.StringHelper;
import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.jean.android.BrowserHelper;
import com.telvetro.jean.android.LocaleHelper;
import com.telvetro.jean.android.PermissionUtils;
import com.telvetro.jean.android.ResourcesHelper;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.telvetro.patch.Patch_ClubDir;
import com.telvetro.support.ClubHelper;
import com.telvetro.support.DeviceHelper;
import com.telvetro.support.TempActiveHelper;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

/**
 * Subclasses supply the five abstract hooks; both onCreate overloads are final, so subclasses
 * cannot change the startup sequence.
 */
public abstract class AceSplashActivityAbstract extends FragmentActivity {
  private static final String TAG = AceSplashActivityAbstract.class.getSimpleName();

  /**
   * Static, so it outlives activity recreation: the strap console fragment is shown at most once
   * per process.
   */
  private static boolean bHasStartStrapConsoleFragment = false;

  /**
   * Static and set in S9; a later splash instance in the same process that reaches S5 forwards at
   * once and skips AfterGrabPermissionOk and the strap loader.
   */
  private static boolean bHasStartForwardActivity = false;


  /**
   * The result is assigned to Class<Activity> in S9 and started with a plain Intent.
   */
  protected abstract <T extends Activity>  Class<T> GetForwardActivityClass();
  /**
   * A negative value selects the built-in default background; see ShowSplash.
   */
  protected abstract int GetSplashBgResId();
  /**
   * Polled by mSplashHandler on every tick; forwarding waits until it returns true.
   */
  protected abstract boolean IsChannelSdkAsyncInitReady();
  /**
   * Called from S4 each time consent is confirmed, including on every launch where consent is
   * already stored.
   */
  protected abstract void AfterAgreePrivacyAgreement();
  /**
   * Called from S5 only when this process has not forwarded yet, just before the strap loader
   * starts.
   */
  protected abstract void AfterGrabPermissionOk();

  /**
   * With JointProductId "p1" and JointChannelId "c2" this gives "com.telvetro.p1.c2.", and
   * MakeFullAction("x") gives "com.telvetro.p1.c2.x".
   */
  public static String MakeActionPrefix() {
    return "com.telvetro." + LowSdkEnvir.Joint.getRec().JointProductId + "." + LowSdkEnvir.Joint.getRec().JointChannelId + ".";
  }

  public static String MakeFullAction(String action) {
    return MakeActionPrefix() + action;
  }

  private void S9_StartForwardActivity_AndFinishThis() {
    Log.d(TAG, "S9_StartForwardActivity_AndFinishThis");

    // 跳转到主Activity
    Class<Activity> cls = GetForwardActivityClass();
    // No flags are set, so the forward activity opens in this task; finish() then takes the splash
    // off the back stack.
    final Intent intent = new Intent(this, cls);

    // Set before startActivity so any splash created afterwards takes the short path in S5.
    AceSplashActivityAbstract.bHasStartForwardActivity = true;

    startActivity(intent);

    // 结束自己
    finish();
  }

  /**
   * This overload only logs and delegates; the startup sequence runs from the one-argument
   * onCreate.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    Log.i(TAG, "onCreate(Bundle savedInstanceState, PersistableBundle persistentState)");
    super.onCreate(savedInstanceState, persistentState);
  }

  @Override
  final protected void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "onCreate()");

    // 檢查 Activity class name 檔名是否有瞎改
    AceApplicationAbstract.CheckDerivedClassFixedName(this.getClass());


    super.onCreate(savedInstanceState);
    // The layout must be set before any stage, because ShowSplash, S5 and the fragment
    // transactions look up views and the fragment container in it.
    setContentView(R.layout.activity_ace_splash);

    // 禁止继续沿父类执行
    if ((getApplication() instanceof AceApplicationAbstract) == false) {
      throw new RuntimeException("must extends from " + AceApplicationAbstract.class.getSimpleName());
    }

    try {
      PackageManager packageManager = getPackageManager();
      // Looks up this app's own package only to log its version; NameNotFoundException is rethrown
      // unchecked, so creation fails rather than continuing.
      PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

      Log.i(TAG, "--------------------------------------------------------------------------------------------");
      Log.i(TAG, "PackageName: " + getPackageName() + ", VersionName: " + packageInfo.versionName);
      Log.i(TAG, "--------------------------------------------------------------------------------------------");
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }

    StartUpWorkflow();
  }

  private void StartUpWorkflow() {
    S1_StartStrapConsole();
  }

  private void S1_StartStrapConsole() {
    Log.d(TAG, "S1_StartStrapConsole");

    // When the console is needed and not yet shown, the fragment goes into the container and the
    // chain stops here until S2 is invoked from outside; in every other case it continues directly
    // to S2.
    if (true == LowSdkStrapSlnHelper.IsNeedEnterDebugConsole()) {
      if (AceSplashActivityAbstract.bHasStartStrapConsoleFragment == false) {
        Log.d(TAG, "bHasStartStrapConsoleFragment == false");
        AceSplashActivityAbstract.bHasStartStrapConsoleFragment = true;

        strapConsoleFragment = StrapConsoleFragment.newInstance();
        getFragmentManager().beginTransaction()
                .replace(R.id.ace_splash_fgmContainer
                        , strapConsoleFragment).commitAllowingStateLoss();
      } else {
        Log.d(TAG, "Not start strapConsoleFragment");
        S2_SubmitTempAcitive();
      }
    } // if
    else {
      S2_SubmitTempAcitive();
    }
  } // S1_StartStrapConsole

  /**
   * Assigned only in S1 when the console is shown; S2 removes it only if it is non-null.
   */
  private StrapConsoleFragment strapConsoleFragment;

  /**
   * Package-visible so the chain can be resumed from outside this class. ShowSplash starts the
   * forward poll before S3, so the time spent in the privacy dialog also counts toward the minimum
   * splash time.
   */
  void S2_SubmitTempAcitive() {
    Log.d(TAG, "S2_SubmitTempAcitive");

    Patch_ClubDir.Do();

    if (null != strapConsoleFragment) {
      getFragmentManager().beginTransaction()
              .remove(strapConsoleFragment).commitAllowingStateLoss();
    }

    SendReqTempActivity();

    ShowSplash();

    S3_CheckPrivacyAgreement();
  } // S2_SubmitTempAcitive

  /**
   * Fire-and-forget: the acknowledgement is only logged, and no later stage waits for it.
   */
  private void SendReqTempActivity() {
    final HttpCmd.ReqTempActive req = new HttpCmd.ReqTempActive();

    req.os = ApplicationHelper.getOsLabel();
    req.model = ApplicationHelper.getModelLabel();
    req.buildTimeVersion = LowSdkEnvir.Product.getRec().BuildTimeVersion;
    req.jointChannelExpress = LowSdkEnvir.Joint.getRec().GetJointChannelExpress();
    req.tempActiveId = TempActiveHelper.GetTempActiveId();


    // 取已被設定的 domain id, 未設定則用預設值
    String implyDomainId;
    // A stored domain entry overrides the product default; for example, a stored "d7" gives the
    // URL root, then "/d7/", then the command name, while a null or empty value uses
    // ImplyDomainId.
    String strSelectDomain = AceUtils.GetSharedPrefs_WithDes(EnSharedPrefsKey.SELECTED_DOMAIN_ENTRY.toString());
    if (true == StringHelper.IsNullOrEmpty(strSelectDomain)) {
      implyDomainId = LowSdkEnvir.Product.getRec().ImplyDomainId;
    } else {
      implyDomainId = strSelectDomain;
    }


    final String strTsUrl = LowSdkEnvir.Product.getRec().GetUrl().GetPortForwardRootUrl() + "/" + implyDomainId + "/" + HttpCmd.HTTP_CMD_ReqTempActive;

    HttpCmd.Post(strTsUrl, req, HttpCmd.AckTempActive.class
        , new Do.V1<HttpCmd.AckTempActive>() {
            @Override
            public void Do(HttpCmd.AckTempActive argument) {
              // A null acknowledgement is ignored, with no retry.
              if (null != argument) {
                Log.i(TAG, argument.getClass().getSimpleName() + ".ret: " + argument.ret);
              }
            }
        });
  } // SendReqTempActivity

  private void S3_CheckPrivacyAgreement() {
    Log.d(TAG, "S3_CheckPrivacyAgreement");
    // Lets onResume run this check again when the user comes back, for example from the browser,
    // without having agreed.
    bHasCheckPrivacyAgreementOnceBefore = true;

    // The value is stored as the text "true"; parseBoolean gives false for null or any other text,
    // so a missing entry shows the dialog.
    boolean bPrivacyAgreeOK = Boolean.parseBoolean(AceUtils.GetSharedPrefs_WithDes(EnSharedPrefsKey.PRIVACY_AGREE_OK.toString()));
    if (bPrivacyAgreeOK) {
      S4_CheckPermission();
    } else {
      // The dialog is built once and reused when onResume calls this method again.
      if (null == dialogPrivacyAgreement) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.ace_splash_priv_dialog_title)
                .setMessage(ResourcesHelper.GetString_ById(R.string.ace_splash_priv_dialog_msg_all))
                .setCancelable(false);
        builder.setPositiveButton(R.string.ace_splash_priv_dialog_agree_btn, new AlertDialog.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Saved before S4 so that later launches skip the dialog.
            AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.PRIVACY_AGREE_OK.toString(), String.valueOf(true));
            S4_CheckPermission();
          }
        });
        builder.setNegativeButton(R.string.ace_splash_priv_dialog_refuse_btn, new AlertDialog.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Toast.makeText(AceSplashActivityAbstract.this, R.string.ace_splash_priv_dialog_refuse_tips, Toast.LENGTH_SHORT).show();

            // Refusing shows a toast, finishes the activity and ends the process.
            finish();
            System.exit(0);
          }
        });
        builder.setNeutralButton(R.string.ace_splash_priv_dialog_detail_btn, new AlertDialog.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            AceMdc.ChannelOpen channelOpen = AceMdc.O();
            // The URL depends on the region and gets a query "t=<current UTC ms>", so each open
            // uses a different URL; for example, 1700 ms gives "?t=1700".
            String strPrivacyAgreementUrl = (true == LocaleHelper.IsSimplifiedChineseRegion() ? channelOpen.privacy_agreement_url : channelOpen.privacy_agreement_url_en)
                    + "?"
                    + "t" + "=" + DateHelper.getCurUtcMs()
                    ;
            BrowserHelper.OpenUrl(AceSplashActivityAbstract.this, strPrivacyAgreementUrl);
          }
        });
        dialogPrivacyAgreement = builder.create();
      } // if

      dialogPrivacyAgreement.show();

      // Buttons are fetched after show(), because getButton returns null before the dialog is
      // created; only a nonzero config value widens them to wrap_content.
      if (AceMdc.C().privacy_dialog_use_wrap_content != 0) {
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialogPrivacyAgreement.getButton(AlertDialog.BUTTON_POSITIVE).setLayoutParams(buttonLayoutParams);
        dialogPrivacyAgreement.getButton(AlertDialog.BUTTON_NEUTRAL).setLayoutParams(buttonLayoutParams);
        dialogPrivacyAgreement.getButton(AlertDialog.BUTTON_NEGATIVE).setLayoutParams(buttonLayoutParams);
      }
    } // if PrivacyAgreeOK
  } // S3_CheckPrivacyAgreement

  private void S4_CheckPermission() {
    Log.d(TAG, "S4_CheckPermission");

    // Crash reporting starts here only when the config value is 1, which ties it to consent.
    if (AceMdc.C().init_bugly_after_agree_privacy_agreement == 1) {
      CrashReport.initCrashReport(getApplicationContext());
    }
    AfterAgreePrivacyAgreement();

    // A new PermissionUtils is created on each pass through S4; onRequestPermissionsResult relies
    // on it being set here before any request.
    permissionUtils = new PermissionUtils(this);

    // The reason text is only logged.
    AsyncGrabPermission("onCreate()");


  } // S4_CheckPermission

  private void S5_CheckAceShortAction() {
    Log.d(TAG, "S5_CheckAceShortAction");

    // Opens the permission gate of the forward poll, even when permission was refused.
    bGrabPermissionOver = true;

    TextView tvPermission = findViewById(R.id.ace_splash_tvPermission);
    tvPermission.setVisibility(View.INVISIBLE);

    // The device ID is given to crash reporting only after the permission stage.
    CrashReport.setDeviceId(ApplicationHelper.getApp(), DeviceHelper.GetDeviceId());

    //////////////////////////////////////////////////////////////////////////////////////////////
    final Intent launcherIntent = this.getIntent();
    Log.d(TAG, "S4_CheckPermission().launcherIntent: " + launcherIntent);
    // The launcher intent's action is handled before any forwarding.
    AceShortCutAction.TryHandleAction(this, launcherIntent.getAction());

    //////////////////////////////////////////////////////////////////////////////////////////////
    if (AceSplashActivityAbstract.bHasStartForwardActivity) {
      S9_StartForwardActivity_AndFinishThis();
    } else {
      AfterGrabPermissionOk();

      S6_StartStrapLoader();
    }
  } // S5_CheckAceShortAction



  private void S6_StartStrapLoader() {
    Log.d(TAG, "S6_StartStrapLoader");

    // Show startup Strap Loader on Splash screen.
    strapLoaderFragment = StrapLoaderFragment.newInstance();
    getFragmentManager()
            .beginTransaction()
            .replace(R.id.ace_splash_fgmContainer, strapLoaderFragment)
            .commitAllowingStateLoss();
  } // S6_StartStrapLoader

  /**
   * The no-argument Handler binds to the looper of the constructing thread. The first message
   * comes from ShowSplash, and each tick either forwards or posts itself again after
   * SH_LOOP_INTERVAL_MS.
   */
  private Handler mSplashHandler = new Handler() {
    // Taken when the activity object is constructed, not when ShowSplash runs; a tick at 600 ms
    // fails the time gate and repeats at about 800 and 1000 ms.
    private long lCreateTsms = DateHelper.getCurUtcMs();

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      // 至少展示 SH_MIN_WAIT_MS, 并等各项准备完成
      boolean bReadyToForward =
          (DateHelper.getCurUtcMs() - lCreateTsms >= SH_MIN_WAIT_MS)
              && IsChannelSdkAsyncInitReady()
              && (bGrabPermissionOver == true)
              && (bStrapLoaderOver == true)
          ;

      if (bReadyToForward) {
        S9_StartForwardActivity_AndFinishThis();
      } /* if */ else {
        sendEmptyMessageDelayed(SH_DUMMY_WHAT, SH_LOOP_INTERVAL_MS);
      }
    } // handleMessage
  }; // anonymouse class

  /**
   * The enum constant names are the shared-preference keys.
   */
  enum EnSharedPrefsKey {
    SELECTED_DOMAIN_ENTRY,
    PRIVACY_AGREE_OK,
    /**
     * Holds the UTC ms of the last tolerated refusal, or PERMISSION_OK_OR_FIRST_STARTUP_TSMS after
     * a grant.
     */
    LAST_GRAB_PERMISSION_FAIL_TSMS
  };

  private PermissionUtils permissionUtils;
  /**
   * Set in S5; it is one of the gates of the forward poll.
   */
  private boolean bGrabPermissionOver = false;
  /**
   * True while a request is in progress; it stops onResume from starting a second request.
   */
  private boolean bGrabbingPermission = false;
  // 已跳转到系统设置权限/应用权限界面
  private boolean bLeaveAppByShowSystemPermissionSetting = false;
  /**
   * Set the first time S3 runs; onResume re-checks consent only after that.
   */
  private boolean bHasCheckPrivacyAgreementOnceBefore = false;

  /**
   * A stored 0 makes "now minus last" far exceed any realistic interval, so the next check without
   * permission asks at once.
   */
  private static final long PERMISSION_OK_OR_FIRST_STARTUP_TSMS = 0;

  @Override
  protected void onResume() {
    super.onResume();
    Log.i(TAG, "onResume()");

    boolean bPrivacyAgreeOK = Boolean.parseBoolean(AceUtils.GetSharedPrefs_WithDes(EnSharedPrefsKey.PRIVACY_AGREE_OK.toString()));
    // Consent takes priority: the dialog comes back while agreement is still missing; otherwise
    // permission is re-checked only after a trip to the system settings.
    if (bHasCheckPrivacyAgreementOnceBefore && !bPrivacyAgreeOK) {
      S3_CheckPrivacyAgreement();
    } else if (!bGrabbingPermission && !bGrabPermissionOver && bLeaveAppByShowSystemPermissionSetting) {
      // 从系统设置界面返回后重新检查权限
      bLeaveAppByShowSystemPermissionSetting = false;
      AsyncGrabPermission("onResume()");
    }
  }

  @Override
  public void onBackPressed() {
    // 返回某个桌面App, 让做自已事去
    Intent intent = new Intent (Intent.ACTION_MAIN);
    // Sends a home-category main intent, so the splash stays alive in the background instead of
    // finishing.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addCategory(Intent.CATEGORY_HOME);
    Toast.makeText(this, R.string.ace_splash_running_in_bg, Toast.LENGTH_SHORT).show();
	
    Log.d(TAG, "redirect onBackPressed event to \"go Home\".");
    this.startActivity(intent);
  }


  private static final int PERMISSION_REQUEST_CODE = 100;

  private void AsyncGrabPermission(final String strGrabReason) {
    Log.i(TAG, "strGrabReason: " + strGrabReason);

    bGrabbingPermission = true;

    boolean bMustRetryGrabPermissionAfterDelay = false;

    // If the stored value is missing or does not parse, the last refusal is placed at now minus
    // the interval plus the delay and saved. With interval 60 s and delay 5 s, now minus stored is
    // 55000 ms, which is under 60000, so no request is made now; a check 5 s later asks.
    long lLastGrabPermissionFail2GrabOkTsms = 0;
    try {
      lLastGrabPermissionFail2GrabOkTsms
          = Long.parseLong(AceUtils.GetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString()));
    } catch (NumberFormatException e) {
      lLastGrabPermissionFail2GrabOkTsms = DateHelper.getCurUtcMs()
          - (AceMdc.C().retry_grab_permission_interval_sec * DateHelper.MS_PER_SECOND)
          + (AceMdc.C().retry_grab_permission_delay_sec * DateHelper.MS_PER_SECOND);

      // 以重新設定
      AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString()
          , String.valueOf(lLastGrabPermissionFail2GrabOkTsms));
    } catch (NullPointerException e) {
      lLastGrabPermissionFail2GrabOkTsms = DateHelper.getCurUtcMs()
          - (AceMdc.C().retry_grab_permission_interval_sec * DateHelper.MS_PER_SECOND)
          + (AceMdc.C().retry_grab_permission_delay_sec * DateHelper.MS_PER_SECOND);

      // 已重新設定
      AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString()
          , String.valueOf(lLastGrabPermissionFail2GrabOkTsms));
    }

    //check
    if (!permissionUtils.CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // rerequestInterval毫秒内仅提示1次每个权限
      bMustRetryGrabPermissionAfterDelay
          = ((DateHelper.getCurUtcMs() - lLastGrabPermissionFail2GrabOkTsms)
          >= (AceMdc.C().retry_grab_permission_interval_sec * DateHelper.MS_PER_SECOND));
    }
    else {
      AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString()
          , String.valueOf(PERMISSION_OK_OR_FIRST_STARTUP_TSMS));
    }


    // The must-grant flag comes from config; the answer arrives in permissionResultListener, and
    // the chain continues from there.
    if (bMustRetryGrabPermissionAfterDelay) {
      PermissionUtils.RequestInfo info
          = new PermissionUtils.RequestInfo(PERMISSION_REQUEST_CODE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          permissionResultListener,
          AceMdc.C().must_grab_permission_at_splash_activity == 1,
          PermissionUi_GetDialogSettingButtonText(),
          PermissionUi_GetDialogCancelButtonText(),
          PermissionUi_GetDialogMessageTxt());

      permissionUtils.TryGrabPermission(info);
    }
    else { // 無權亦可進遊戲入主 Activit
      S5_CheckAceShortAction();
    }
  } // AsyncGrabPermission

  /**
   * Drives the chain after each request: a grant stores 0. A refusal either retries at once when
   * must-grant is set or records the refusal time, and the chain then continues to S5.
   */
  private PermissionUtils.IResultListener permissionResultListener = new PermissionUtils.IResultListener() {
    @Override
    public void AfterResult(int requestCode, String strPermissionId, boolean bPassFlag) {
      Log.i(TAG, "AfterResult(), strPermissionId: " + strPermissionId
          + ", bPassFlag: " + bPassFlag);

      boolean bMustResetGrabPermission = false;
      bGrabbingPermission = false;
      if (bPassFlag) {
        AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString()
            , String.valueOf(PERMISSION_OK_OR_FIRST_STARTUP_TSMS));
      }
      // 用戶按下 "拒絕"
      else if( AceMdc.C().must_grab_permission_at_splash_activity == 1) {
        bMustResetGrabPermission = true;
      } // if
      else {
        // Recording the refusal time keeps later launches from asking again until the interval has
        // passed.
        AceUtils.SetSharedPrefs_WithDes(EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString()
            , String.valueOf(DateHelper.getCurUtcMs()));
      }

      if (bMustResetGrabPermission) {
        AsyncGrabPermission("permissionResultListener Retry");
      }
      else {
        S5_CheckAceShortAction();
      }
    } // AfterResult

    @Override
    public void BeforeShowSystemPermissionSettingDialog() {
      Log.i(TAG, "BeforeShowSystemPermissionsSettingDialog()");
      bGrabbingPermission = false;
      // These flags make onResume run AsyncGrabPermission again when the user returns from system
      // settings.
      bLeaveAppByShowSystemPermissionSetting = true;
    }

    private void QuitApp() {
      Toast.makeText(AceSplashActivityAbstract.this, PermissionUi_GetExitWarningToastText(), Toast.LENGTH_SHORT).show();
      AceSplashActivityAbstract.this.finish();

      bGrabbingPermission = false;
    }

    @Override
    public void ReVerify() throws Exception {
      final String content = ApplicationHelper.getAndroidId() + ", " + DateHelper.getCurUtcMs();

      final String strReVerifyPermissionDirPath = ClubHelper.GetTempDir(ClubHelper.Type.EXTERNAL_STORAGE);

      File dir = new File(strReVerifyPermissionDirPath);
      if (!dir.exists()) {
        dir.mkdirs();
      }

      FileHelper.WriteAllText_Utf8(new File(strReVerifyPermissionDirPath + "/" + REVERIFY_PERMISSION_FILE_NAME), content);
    } // ReVerify
  };

  private static final String REVERIFY_PERMISSION_FILE_NAME = "reverify_permission.txt";

  @Override
  public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Hands the system's result to permissionUtils, which was created in S4 before the request.
    permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private static final int SH_DUMMY_WHAT = 1000;
  /**
   * The splash shows for at least 1000 ms after the activity is constructed, and the gates are
   * re-checked every 200 ms.
   */
  private static final long SH_MIN_WAIT_MS = 1000;
  private static final long SH_LOOP_INTERVAL_MS = 200;

  private AlertDialog dialogPrivacyAgreement = null;
  /**
   * The last gate of the forward poll; only S8 sets it.
   */
  private boolean bStrapLoaderOver = false;

  private StrapLoaderFragment strapLoaderFragment;

  /**
   * Package-visible so the loader stage can end from outside this class; forwarding happens on the
   * next poll tick, about 200 ms later at most, if the other gates hold.
   */
  void S8_WhenStrapLoaderFragmentOver() {
    Log.d(TAG, "S8_WhenStrapLoaderFragmentOver");
    if (null != strapLoaderFragment) {
      getFragmentManager().beginTransaction()
              .remove(strapLoaderFragment).commitAllowingStateLoss();
    }
    bStrapLoaderOver = true;
  }

  @Override
  protected void onDestroy() {
    // Ends the forward polling, which a splash that forwarded at S5 or never got there still runs.
    mSplashHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void ShowSplash() {
    final int nSplashBgResId = GetSplashBgResId();
    // Only negative IDs fall back to the default; 0 is passed through, and
    // setBackgroundResource(0) removes the background.
    final int nSplashBgResFinalId = (nSplashBgResId < 0)
        ? R.drawable.ace_splash_default_bg
        : nSplashBgResId;

    LinearLayout splashLayout = this.findViewById(R.id.splash_layout);
    splashLayout.setBackgroundResource(nSplashBgResFinalId);

    // Sends the first tick of the forward poll.
    mSplashHandler.sendEmptyMessage(SH_DUMMY_WHAT);
  } // ShowSplash


  private String PermissionUi_GetDialogSettingButtonText() {
    return getResources().getString( R.string.ace_splash_permission_setting );

  }
  private String PermissionUi_GetDialogCancelButtonText() {
    return getResources().getString( R.string.ace_splash_permission_cancel );
  }
  private String PermissionUi_GetDialogMessageTxt() {
    // The general permission message and the storage description are joined by a blank line.
    return getResources().getString( R.string.ace_splash_permission_dialog_message )   +
        "\n\n" +
        // Storage
        getResources().getString( R.string.ace_splash_permission_desc_storage );
  }

  private String PermissionUi_GetExitWarningToastText() {
    return getResources().getString( R.string.ace_splash_permission_exit_message);
  }
}
