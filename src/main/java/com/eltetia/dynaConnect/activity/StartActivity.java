/*
 * Runs the launch screen. On a first launch, meaning the FIRST_START preference is still true, it
 * shows a privacy consent dialog whose text follows the device locale. Only after the user agrees
 * does it store false and move on to runtime permissions, and declining leads to a second dialog
 * that offers to exit or to read the policy. Once the permission check passes, the logo and app
 * name fade in and the end of the animation opens MainActivity, while a refusal shows a dialog
 * pointing to this app's system settings. onStart re-enters this flow each time the screen becomes
 * visible, and onStop dismisses whichever dialog alertDialog holds.
 */
package com.eltetia.dynaConnect.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.util.FileUtil;
import com.eltetia.dynaConnect.util.Logs;

import java.util.Locale;

public class StartActivity extends BaseActivity {
    /**
     * Permissions requested below API 33 (TIRAMISU): the storage read and write pair plus location
     * and microphone.
     */
    private static final String[] PERMISSION_GROUP = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Used from API 33 on, where per-media read permissions take the place of the storage pair;
     * location and microphone are the same as in PERMISSION_GROUP.
     */
    private static final String[] PERMISSION_GROUP_ANDROID13 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Both views fade in together in startJumpAnimation; they are looked up in initView during
     * onCreate, which runs before onStart can reach the animation.
     */
    private ImageView logoImage;
    private TextView start_tv_appName;
    /**
     * Dialog kinds passed to showAlertDialog; the value picks the title, body and button labels,
     * and what each button does.
     */
    private static final int PRIVACY_POLICY = 1;
    private static final int DISAGREE_HINT = 2;
    /**
     * Holds the most recently built dialog, either consent or permission; button handlers and
     * onStop dismiss through this field, so building a new dialog replaces the reference to the
     * previous one.
     */
    private AlertDialog alertDialog;

    // web EN
    private String EN =
            "Dear users, thank you for using the dynaConnect Mate application. <br/> We will help you understand how we use and protect your personal information and rights in accordance with <a href='aaa'>\"User Agreement and Privacy Policy\"</a>." +
                    "<br/> Please read the complete content of \"User Agreement and Privacy Policy\". Clicking \"Agree and Continue\" indicates that you have fully read and accepted the content of the \"User Agreement and Privacy Policy\"." +
                    "<br/> Thank you for your trust and support.";

    //web CN
    private String CN =
            "亲爱的用户，感谢您使用dynaConnect Mate。" +
                    "<br/>我们将按照<a href='aaa'>《用户协议及隐私政策》</a>来帮助您了解我们如何使用和保护您的个人信息及您享有的相关权利。" +
                    "<br/>请您阅读完整的《用户协议及隐私政策》，点击“同意并继续”表示您已充分阅读且已接受该《用户协议及隐私政策》之内容，感谢您的信任和支持。";

    //web TW
    private String TW =
            "親愛的用戶，感謝您使用dynaConnect Mate。" +
                    "<br/>我們將按照<a href='aaa'>《使用者協議與隱私政策》</a>來幫助您瞭解我們如何使用和保護您的個人資料及您享有的相關權利。" +
                    "<br/>請您閱讀完整的《使用者協議與隱私政策》，點擊“同意並繼續”表示您已充分閱讀且已接受該《使用者協議與隱私政策》之內容，感謝您的信任和支持。";

    //web JP
    private String JP =
            "eltetia スマホコネクションをご利用いただきありがとうございます。<a href='aaa'>「eltetia スマホコネクション アプリ利用規約」</a>は、お客様の個人データと関連する権利をdynabook スマホコネクションがどのように使用および保護するかを説明しています。「eltetia スマホコネクション アプリ利用規約」の全文を読んでください。「同意して継続」を選択された場合は、「eltetia スマホコネクション アプリ利用規約」の内容について同意したものとみなします。";

    /**
     * Back closes this screen at once instead of taking the default handling, and the event is
     * reported as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        initView();
    }

    private void initView() {
        logoImage = findViewById(R.id.logo);
        start_tv_appName = findViewById(R.id.start_tv_appName);
    }

    /**
     * Runs on every return to the foreground, not only after creation: coming back from
     * PrivacyPolicyActivity while FIRST_START is still true shows the consent dialog again, and
     * coming back from app settings repeats the permission check.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // A missing key counts as a first start, so a fresh install sees the consent dialog.
        boolean isFirstStart = DynaApp.getApp().mSharedPrefs.getBoolean("FIRST_START", true);
        if (isFirstStart) {
            showAlertDialog(PRIVACY_POLICY);
        } else {
            getPermission();
        }
    }

    /**
     * Builds a non-cancelable dialog from one layout for both kinds. msg is captured by the click
     * listeners, so each button acts according to the kind this dialog was built for: with
     * PRIVACY_POLICY, left switches to DISAGREE_HINT and right records consent; with
     * DISAGREE_HINT, left exits the app and right opens the policy screen.
     */
    private void showAlertDialog(int msg) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_privacy_policy, null, false);
        alertDialog = new AlertDialog.Builder(this, R.style.simple_dialog_x).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(view);

        TextView dialog_title = view.findViewById(R.id.dialog_privacy_tv_title);
        TextView dialog_content = view.findViewById(R.id.dialog_privacy_tv_content);
        TextView dialog_left_text = view.findViewById(R.id.dialog_privacy_tv_disagree);
        TextView dialog_right_text = view.findViewById(R.id.dialog_privacy_tv_agreement);

        String left_text = "", right_text = "", title = "";

        if (msg == PRIVACY_POLICY) {
            title = getString(R.string.dialog_privacy_title);
            left_text = getString(R.string.dialog_privacy_disagree);
            right_text = getString(R.string.dialog_privacy_agreement);

            dialog_title.setText(title);
            dialog_title.setVisibility(View.VISIBLE);
            // The HTML body comes from getSystemLanguage, so its anchor becomes a URLSpan;
            // LinkMovementMethod is what lets spans in this TextView receive taps.
            dialog_content.setText(Html.fromHtml(getSystemLanguage()));
            dialog_content.setMovementMethod(LinkMovementMethod.getInstance());

            // Replace the HTML links with spans that open the in-app privacy policy
            CharSequence text = dialog_content.getText();
            // Each URLSpan's range is copied onto a copy of the text with all spans cleared, then
            // covered by a ClickableSpan that opens PrivacyPolicyActivity, so the href value is
            // never followed. Clearing the spans also drops any other styling that Html.fromHtml
            // produced.
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable) dialog_content.getText();
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                style.clearSpans();

                for (URLSpan url : urls) {
                    ClickableSpan mClickSpan = (new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            deviceUtil.goActivity(StartActivity.this, PrivacyPolicyActivity.class, false);
                        }
                    });
                    // Start and end are read from the original Spannable sp, since style no longer
                    // carries the spans; the offsets still line up because style holds the same
                    // characters.
                    style.setSpan(mClickSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                dialog_content.setText(style);
            }

        } else if (msg == DISAGREE_HINT) {
            // The title is neither set nor made visible for this kind, so it stays as the layout
            // defines it, and the body is plain text with no link handling.
            dialog_content.setText(getString(R.string.dialog_privacy_isagree_hint));
            left_text = getString(R.string.dialog_privacy_exit);
            right_text = getString(R.string.dialog_privacy_statement);
        }

        dialog_left_text.setText(left_text);
        dialog_right_text.setText(right_text);

        dialog_left_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disagreeing does not exit directly: the first refusal swaps in the hint dialog,
                // and only the hint's exit button leaves the app.
                if (msg == PRIVACY_POLICY) {
                    alertDialog.dismiss();
                    showAlertDialog(DISAGREE_HINT);
                } else if (msg == DISAGREE_HINT) {
                    alertDialog.dismiss();
                    deviceUtil.exitApp(StartActivity.this);
                }
            }
        });

        dialog_right_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (msg == PRIVACY_POLICY) {
                    alertDialog.dismiss();
                    // commit() writes synchronously, so the flag is stored before permissions are
                    // requested; from then on onStart skips the consent dialog.
                    DynaApp.getApp().mPrefEditor.putBoolean("FIRST_START", false).commit();
                    getPermission();
                } else if (msg == DISAGREE_HINT) {
                    alertDialog.dismiss();
                    deviceUtil.goActivity(StartActivity.this, PrivacyPolicyActivity.class, false);
                }

            }
        });

        alertDialog.show();

    }

    /**
     * Picks the permission set by API level: the storage group below 33 and the media group from
     * 33 on. If checkPermission reports them granted, it goes straight to the animation; otherwise
     * the system prompt opens and the answer arrives in onRequestPermissionsResult.
     */
    private void getPermission() {
        boolean isPermissions = deviceUtil.checkPermission(StartActivity.this, Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? PERMISSION_GROUP : PERMISSION_GROUP_ANDROID13);

        if (isPermissions) {
            startJumpAnimation();
        } else {
            ActivityCompat.requestPermissions(StartActivity.this, Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? PERMISSION_GROUP : PERMISSION_GROUP_ANDROID13, Config.PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not read. The permissions are checked again with the same API-level
        // choice, and that result alone decides between the animation and the settings dialog.
        if (requestCode == Config.PERMISSIONS_REQUEST_CODE) {
            boolean isPermissions = deviceUtil.checkPermission(StartActivity.this, Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? PERMISSION_GROUP : PERMISSION_GROUP_ANDROID13);
            if (isPermissions) {
                startJumpAnimation();
            } else {
                showNoPermissionDialog();
            }
        }
    }

    private void startJumpAnimation() {
        Logs.d("directory:" + FileUtil.getDownLoadFilePath(Config.DOWNLOAD_PATH));
        // One fade from 10% to full opacity over 1500 ms is shared by the logo and the app name;
        // only the logo starts it.
        AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
        aa.setDuration(1500);
        logoImage.setAnimation(aa);
        start_tv_appName.setAnimation(aa);

        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Navigation waits for the fade to finish, so MainActivity opens about 1.5 seconds
                // after the permission check passes.
                deviceUtil.goActivity(StartActivity.this, MainActivity.class, true);
            }
        });
        logoImage.startAnimation(aa);
    }

    /**
     * Shown when the check still fails after the system prompt; back and outside taps cannot
     * dismiss it, so exiting or opening settings are the only ways forward.
     */
    private void showNoPermissionDialog() {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(R.string.permissions_title);
        alertDialog.setMessage(getString(R.string.need_permissions));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_privacy_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deviceUtil.exitApp(StartActivity.this);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.to_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's details page in system settings, addressed by a package URI
                // built from getPackageName; NEW_TASK starts it in its own task. If it fails to
                // start, the stack trace is printed and the dialog's button has no other effect.
                try {
                    Intent i = new Intent();
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Picks the consent HTML by matching substrings of the locale's BCP 47 tag and defaults to
     * English. The simplified check runs first, so zh-Hans-HK yields CN, while zh-Hant-TW or zh-HK
     * yields TW, ja-JP yields JP, and en-US keeps EN.
     */
    private String getSystemLanguage() {
        String language = EN;
        try {
            // Configuration.locale is the primary locale; if any step here throws, the EN default
            // is returned.
            Locale locale = getResources().getConfiguration().locale;
            Logs.d("locale:" + locale.toString());
            String languageTag = locale.toLanguageTag();
            String country = locale.getCountry();
            Logs.d("language:" + languageTag + " country:" + country);

            if (!TextUtils.isEmpty(languageTag)) {
                if (languageTag.contains("zh-Hans") || languageTag.contains("zh-CN") || languageTag.contains("zh-SG")) { //(zh_CN/zh_SG) chinese(simplified)
                    language = CN;
                } else if (languageTag.contains("zh-Hant") || languageTag.contains("zh-TW") || languageTag.contains("zh-HK") || languageTag.contains("zh-MO")) { //(zh_TW / zh_HK / zh_MO) chinese(traditional)
                    language = TW;
                } else if (languageTag.contains("ja")) { //japanese
                    language = JP;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return language;
    }

    /**
     * Dismissing here keeps a dialog from outliving the visible screen; onStart builds a fresh one
     * if the flow still needs it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
