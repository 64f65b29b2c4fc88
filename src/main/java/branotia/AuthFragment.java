/*
 * Drives the shared screen for one payment authentication step. onCreate reads the config into
 * payment-type flags. setupViews and applyTheme fill a common header showing the bank and card
 * logos, payee, amount, account alias and partnership label. Outcomes then go to the return URL
 * and the callback dispatcher. Results flow from handleResult to processResult to handleRedirect:
 * stored state is reset by reset type, then a redirect is dispatched, or bank and merchant
 * callback info is sent. A main-looper Handler and the biometricLocked flag time out a biometric
 * lockout. setupViews must run before applyTheme or placeBodyBelowHeader, which use the views it
 * assigns.
 */
package branotia;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.drabedor.android.twofa.R;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public abstract class AuthFragment extends DrabedorBaseFragment {
  public static final String LOG_TAG = AuthFragment.class.getSimpleName() + "-Drabedor";

  /**
   * Set on biometric error 7 and cleared by message 10005 thirty seconds later, or by onStop when
   * the device is locked; while set, any reported biometric error shows the lockout message and is
   * not tracked.
   */
  public boolean biometricLocked = false;
  public boolean authPending = false;
  /**
   * Set only by onCommand action 1258.
   */
  public boolean redirected = false;
  public boolean isNetBanking = false;
  public boolean isLoginPage = false;
  /**
   * False only for a net-banking login page; handed to SdkUtils.finishWithResult for events 10006
   * and 10007.
   */
  public boolean canRetry = false;
  /**
   * Sent as the auth type with every merchant result in processResult and handleRedirect.
   */
  public String authTypeCode = "P";
  public String statusCode = "P";
  /**
   * Filled lazily by getAllowedUrls and reused for every later dispatch.
   */
  public JSONArray allowedUrls = null;
  /**
   * One of NB_LOGIN, NB_AUTH or CARD_AUTH once onCreate sees a config; stays null without one and
   * is passed to metrics as is.
   */
  public String authType = null;
  public ConstraintLayout bodyContainer;
  public AppCompatTextView accountNumberView, questionView;
  public Button closeButton, closeXButton;
  /**
   * Created in onCreate on the main looper, so lockout timing only works after onCreate has run.
   */
  public Handler handler;
  // Message 10005 clears the biometric lockout flag after the lockout delay.
  public final Handler.Callback messageCallback = msg -> {
    if (msg.what == 10005) {
      AuthFragment.this.biometricLocked = false;
    }
    // Returning false lets the Handler fall through to its own handleMessage; the flag reset is
    // the only work done here.
    return false;
  };
  /**
   * Treats amount as minor units: 123456 with scale 2 becomes 1234.56. With a symbol it uses
   * English-India number formatting with exactly two decimals, whatever the scale. The result is
   * the currency symbol plus "1,234.56".
   */
  public static String formatAmount(long amount, int scale,
                                    CurrencyCode currencyCode, boolean addSymbol) {
    double value = amount / Math.pow(10, scale);
    if (addSymbol) {
      NumberFormat currencyFormat;
      Currency currency = Currency.getInstance(currencyCode.name());
      Locale localeIN = new Locale("en", "in");
      currencyFormat = NumberFormat.getNumberInstance(localeIN);
      currencyFormat.setMaximumFractionDigits(2);
      currencyFormat.setMinimumFractionDigits(2);
      currencyFormat.setCurrency(currency);
      // The Html.fromHtml round trip turns any HTML entities in the symbol or digits into plain
      // characters.
      return Html.fromHtml(new StringBuilder().append(currency.getSymbol(localeIN)).append(currencyFormat.format(value)).toString()).
          toString();
    }
    // Without a symbol the number of decimals equals scale, so scale 0 gives a whole number; the
    // separator follows the default locale.
    return Html.fromHtml(String.format("%." + scale + "f", value)).toString();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler(Looper.getMainLooper(), messageCallback);
    if (config != null) {
      isNetBanking = PaymentType.NET_BANKING == config.getPaymentType();
      isLoginPage = "login_page".equalsIgnoreCase(config.getEntryPoint());
      // Retry is offered in every case except the net-banking login page.
      canRetry = !(isNetBanking && isLoginPage);
      authType = isNetBanking
          ? (isLoginPage ? "NB_LOGIN" : "NB_AUTH")
          : "CARD_AUTH";
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops the reference to the body container once its view tree is gone.
    bodyContainer = null;
  }

  @Override
  public void onStop() {
    super.onStop();
    // A locked device ends any pending lockout and cancels the delayed clear, so it cannot fire
    // later.
    if (ViewUtils.isDeviceLocked(requireActivity())) {
      biometricLocked = false;
      handler.removeMessages(10005);
    }
  }

  @Override
  public Object onCommand(int action, Object action_data) {
    // Action 1258 is consumed here and never reaches the base class.
    if (action == 1258) {
      redirected = true;
      return null;
    }
    return super.onCommand(action, action_data);
  }

  @Override
  public void onResult(int eventId, Object extra) {
    // Without an activity none of the handling below can show UI or finish, so the base class gets
    // the event.
    if (getActivity() == null) {
      super.onResult(eventId, extra);
      return;
    }
    if (extra != null) {
      // A non-null extra is expected to be an ArrayList; for event 2 its first element is the
      // RequestState, processed directly with no dialog.
      ArrayList<Object> data = (ArrayList<Object>) extra;
      if (eventId == 2) {
        processResult((RequestState) data.remove(0));
        return;
      }
      super.onResult(eventId, extra);
      return;
    }
    // A null extra selects a failure path: each case builds a SessionInfo, sends it to the return
    // URL and ends the flow with its own numeric code.
    switch (eventId) {
      case 10003:
        SessionInfo sessionInfo = SdkUtils.buildBankAuthRequest(isNetBanking, isLoginPage, ErrorCode.BIOMETRICS_MODIFIED,
            getString(R.string.mk_2fa_biometric_modified));
        SdkUtils.clearVerificationPrefs(prefs);
        if (config != null) {
          // If the OTP verification screen can be shown instead, the flow continues there and no
          // failure is reported.
          if (SdkUtils.showVerifyOtpFragment(getActivity(), config, globalSessionId)) {
            return;
          }
          if (SdkUtils.hasText(config.getReturnUrl())) {
            SdkUtils.dispatchOperation(config.getReturnUrl(), sessionInfo, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
            // A login page only closes the activity; any other entry reports failure 8020.
            if (!isLoginPage) {
              CallbackDispatcher.getInstance().finishWithResult(getActivity(), globalSessionId, "FAILED",
                  null, "SDK", 8020, getString(R.string.mk_2fa_new_bm_title));
            } else {
              requireActivity().finish();
            }
          }
        }
        break;
      // Like 10003 this clears verification prefs, but it has no OTP fallback.
      case 10001:
        sessionInfo = SdkUtils.buildBankAuthRequest(isNetBanking, isLoginPage, ErrorCode.BIOMETRICS_UNAVAILABLE,
            getString(R.string.mk_2fa_biometric_un_avail));
        SdkUtils.clearVerificationPrefs(prefs);
        SdkUtils.dispatchOperation(config.getReturnUrl(), sessionInfo, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
        if (!isLoginPage) {
          CallbackDispatcher.getInstance().finishWithResult(getActivity(), globalSessionId, "FAILED",
              null, "SDK", 8009, getString(R.string.mk_2fa_biometric_un_avail));
        } else {
          requireActivity().finish();
        }
        break;
      // Both events report 8010 whatever the entry point; 10004 is also the value onBiometricError
      // attaches to its biometrics-unavailable dialog.
      case 10002:
      case 10004:
        sessionInfo = SdkUtils.buildBankLoginRequest(isNetBanking, isLoginPage, ErrorCode.BIOMETRICS_UNAVAILABLE,
            getString(R.string.mk_2fa_biometric_un_avail));
        SdkUtils.dispatchOperation(config.getReturnUrl(), sessionInfo, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
        CallbackDispatcher.getInstance().finishWithResult(getActivity(), globalSessionId, "FAILED",
            null, "SDK", 8010, getString(R.string.mk_2fa_biometric_error));
        break;
      case 10007:
        if (config != null) {
          sessionInfo = SdkUtils.buildBankLoginRequest(isNetBanking, isLoginPage, ErrorCode.BIOMETRICS_UNAVAILABLE,
              getString(R.string.mk_2fa_internal_server_error));
          SdkUtils.dispatchOperation(config.getReturnUrl(), sessionInfo, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
          // Unlike the cases above, this finish also carries canRetry.
          SdkUtils.finishWithResult(getActivity(), globalSessionId, canRetry, "FAILED",
              "SDK", 8010, getString(R.string.mk_2fa_internal_server_error));
        }
        break;
      case 10006:
        if (config != null) {
          sessionInfo = SdkUtils.buildBankLoginRequest(isNetBanking, isLoginPage, ErrorCode.UNKNOWN_ERROR,
              getString(R.string.mk_2fa_internal_server_error));
          SdkUtils.dispatchOperation(config.getReturnUrl(), sessionInfo, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
          SdkUtils.finishWithResult(getActivity(), globalSessionId, canRetry, "FAILED",
              "SDK", 8015, getString(R.string.mk_2fa_payment_failed));
        }
        break;
      default:
        super.onResult(eventId, extra);
        break;
    }
  }

  /**
   * Returns true when it has ended the flow because prefs, config or session id is missing; the
   * caller should stop on true.
   */
  public boolean onRequiredParamsMissing() {
    // The visibility notice goes out on every call, even when nothing is missing.
    CallbackDispatcher.getInstance().notifyVisibility(globalSessionId, 2);

    if (prefs == null || config == null || SdkUtils.isNullOrBlank(sessionId)) {
      // Produces, for example, the code "FTU_REQ_PARAMS_MISSING" when screenName is OTP_SCREEN.
      String stage = screenName.equalsIgnoreCase("OTP_SCREEN") ? "FTU" : "Repeat";
      MetricsReporter.getInstance().trackEvent(getActivity(), prefs, config, globalSessionId, sessionId,
          authType, "SDK_EXIT_ERR",
          new String[]{"event_data", SdkJsonHelper.buildErrorJsonWithReason(stage +
                  "check required param method failed", "PBF_CRP",
              stage + "_REQ_PARAMS_MISSING")});
      SessionInfo sessionInfo = SdkUtils.buildBankLoginRequest(isNetBanking, isLoginPage, ErrorCode.UNKNOWN_ERROR,
          getString(R.string.mk_2fa_failed_retry));
      // Without a config the return URL dispatch is skipped, but the failure 8013 is still
      // reported.
      if (config != null) {
        SdkUtils.dispatchOperation(config.getReturnUrl(), sessionInfo, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
      }
      CallbackDispatcher.getInstance().finishWithResult(getActivity(), globalSessionId, "FAILED",
          null, "SDK", 8013, getString(R.string.mk_2fa_payment_failed));
      return true;
    }
    return false;
  }

  /**
   * Places the body between the header and the question label, then anchors the label below the
   * body. Both views are re-laid out.
   */
  public void placeBodyBelowHeader(View body) {
    // body must already be a direct child of a ConstraintLayout, or this cast fails; questionView
    // must have been set by setupViews.
    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) body.getLayoutParams();
    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
    params.topToBottom = R.id.headerLayout;
    params.bottomToTop = R.id.lblQuest;
    // The body's bottom points at the label and the label's top points at the body, so the two
    // stack directly.
    params = (ConstraintLayout.LayoutParams) questionView.getLayoutParams();
    params.topToBottom = body.getId();
    body.requestLayout();
    questionView.requestLayout();
  }

  /**
   * Each label and color starts from a resource default and is replaced only by a non-empty style
   * value; color strings go through Color.parseColor, which throws on text it cannot parse.
   */
  public void applyTheme(View parent, UiConfig.StyleBase style) {
    String bankName = getString(R.string.mk_2fa_lbl_ptr_bank);
    String title = getString(R.string.mk_2fa_toolbar_title1);
    int barText = getContext().getColor(R.color.mkActionBarTextColor);
    int barBg = getContext().getColor(R.color.mkActionBarColor);
    if (style != null) {
      style.setDarkMode(isDarkMode);
      closeButton.setVisibility(style.isCloseBtnVisible() ? View.VISIBLE : View.GONE);
      closeXButton.setVisibility(style.isXBtnVisible() ? View.VISIBLE : View.GONE);
      if (SdkUtils.hasText(style.getBankPartnershipText())) {
        // MessageFormat puts the bank name in place of {0}, so "Partner of {0}" with bank "X"
        // gives "Partner of X"; single quotes in the template are treated as quoting by
        // MessageFormat.
        String name = MessageFormat.format(style.getBankPartnershipText(), config.getBankSettings().getBankName());
        if (SdkUtils.hasText(name)) {
          bankName = name;
        }
      }
      if (SdkUtils.hasText(style.getStatusBarText())) {
        title = style.getStatusBarText();
      }
      if (SdkUtils.hasText(style.resolveBankPartnershipTextColor())) {
        questionView.setTextColor(Color.parseColor(style.resolveBankPartnershipTextColor()));
      }
      if (SdkUtils.hasText(style.resolveStatusBarTextColor())) {
        barText = Color.parseColor(style.resolveStatusBarTextColor());
      }
      if (SdkUtils.hasText(style.resolveStatusBarBackgroundColor())) {
        barBg = Color.parseColor(style.resolveStatusBarBackgroundColor());
      }
    }
    // The lock icon is optional in the layout; when present its tooltip repeats the partnership
    // label.
    AppCompatImageButton lockImg = parent.findViewById(R.id.imgLock);
    if (lockImg != null) {
      TooltipCompat.setTooltipText(lockImg, bankName);
      lockImg.setVisibility(View.VISIBLE);
      loadLogo(lockImg, "mk_lock.png", 0);
    }
    questionView.setText(bankName);
    questionView.setVisibility(View.VISIBLE);

    Toolbar toolBar = parent.findViewById(R.id.my_toolbar);
    AppCompatTextView titleView = parent.findViewById(R.id.txttitlepay);
    if (titleView != null) {
      titleView.setText(title);
      titleView.setTextColor(barText);
    }
    if (toolBar != null) {
      toolBar.setBackgroundColor(barBg);
    }
  }

  /**
   * Width is a quarter of the screen width, capped at maxWidth, and height follows the aspect
   * ratio. If that height exceeds maxHeight, height is capped and width recomputed. Example: a
   * 1080 px screen, density 3 (maxes 384 and 168), a 100x200 logo: width 270 gives height 540, so
   * height becomes 168 and width 84.
   */
  public void scaleLogo(ImageView imageView, int maxWidth, int maxHeight) {
    Drawable drawable = imageView.getDrawable();
    if (drawable == null) {
      return;
    }
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int targetWidth = screenWidth / 4;
    targetWidth = Math.min(targetWidth, maxWidth);

    float aspectRatio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
    int targetHeight = (int) (targetWidth / aspectRatio);
    if (targetHeight > maxHeight) {
      targetHeight = maxHeight;
      targetWidth = (int) (targetHeight * aspectRatio);
    }
    ViewGroup.LayoutParams params = imageView.getLayoutParams();
    params.width = targetWidth;
    params.height = targetHeight;
    imageView.setLayoutParams(params);
  }

  /**
   * Sends the ENTRY screen event, wires both close buttons to the same activity action 1256, and
   * fills the header only when a config exists; the footer is set up either way.
   */
  public void setupViews(View parent, String stage) {
    CallbackDispatcher.getInstance().sendScreenEvent(globalSessionId, stage, "ENTRY");
    closeButton = parent.findViewById(R.id.btnClose);
    closeButton.setOnClickListener(v -> {
      if (activityListener != null) {
        activityListener.activityAction(1256,
            new String[]{screenName, "SCREEN_CLOSED_EVENT"});
      }
    });
    closeXButton = parent.findViewById(R.id.btnXClose);
    closeXButton.setOnClickListener(v -> {
      if (activityListener != null) {
        activityListener.activityAction(1256,
            new String[]{screenName, "SCREEN_CLOSED_EVENT"});
      }
    });

    questionView = parent.findViewById(R.id.lblQuest);

    if (config != null) {
      ConstraintLayout header = parent.findViewById(R.id.headerLayout);
      header.setVisibility(View.VISIBLE);

      ImageView bankLogo = parent.findViewById(R.id.imgBank);

      // Any bank name containing "test", in any case, loads the "bank_test" asset; others load
      // "bank_" plus the bank id.
      String name = config.getBankSettings().getBankName().toLowerCase(Locale.getDefault()).contains("test")
          ? "bank_test" : "bank_" + config.getBankId();
      float density = getResources().getDisplayMetrics().density;
      // The logo box is 128 by 56 dp converted to pixels.
      final int maxWidth = (int) (density * 128.0F);
      final int maxHeight = (int) (density * 56.0F);

      // Event 11000 delivers the loaded bank logo.
      AssetRequest logoLoader = new AssetRequest(String.valueOf(bankLogo.getId()), name, maxWidth, maxHeight,
          -1, 1, false, (event, data) -> {
        if (event == 11000) {
          bankLogo.post(() -> {
            // The callback can arrive after the fragment is detached, so work is posted to the
            // view and skipped unless still added.
            if (!AuthFragment.this.isAdded()) {
              return;
            }
            if (data instanceof BitmapDrawable) {
              bankLogo.setImageDrawable((BitmapDrawable) data);
              scaleLogo(bankLogo, maxWidth, maxHeight);
            }
          });
        }
        return null;
      }, 11000, isDarkMode);
      imageProcessor.submitRequest(logoLoader);
      imageRequests.add(logoLoader);

      ImageView cardLogo = parent.findViewById(R.id.imgCard);

      if (isNetBanking) {
        cardLogo.setVisibility(View.GONE);
      } else {
        cardLogo.setVisibility(View.VISIBLE);
        loadLogo(cardLogo, "card_" + config.getCardScheme(), 1);
      }

      bankLogo.requestLayout();
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(header);
      // Net banking hides the card logo, so the bank logo is centered; otherwise it is pushed to
      // the start beside the card logo.
      constraintSet.setHorizontalBias(bankLogo.getId(), isNetBanking ? 0.5f : 0.0f);
      constraintSet.applyTo(header);

      Barrier divider = header.findViewById(R.id.logoDividerBarrier);
      // The barrier follows the edge of both logos, so views anchored to it clear whichever is
      // larger.
      divider.setReferencedIds(new int[]{bankLogo.getId(),cardLogo.getId()});
      header.requestLayout();


      AppCompatTextView payToView = parent.findViewById(R.id.txtPayTo);

      String payeeName = config.getMerchantName();
      if (SdkUtils.isNullOrBlank(payeeName)) {
        // Falls back to the stored merchant name, or a single space when none is stored.
        payeeName = prefs.getString("branotia_merchant_name", " ");
      }

      payToView.setText(payeeName);

      AppCompatTextView amount = parent.findViewById(R.id.txtAmount);
      amount.setText(formatAmount(config.getAmount(), config.getCurrencyExponent(), config.getCurrencyCode(), true));

      accountNumberView = parent.findViewById(R.id.txtAccNo);

      // Builds the account or card title, a space, then the alias from config.
      String accountNumber = new StringBuilder().append(getText(isNetBanking ?
          R.string.mk_2fa_acc_title : R.string.mk_2fa_card_title)).append(" ").append(config.getAlias()).toString();
      accountNumberView.setText(accountNumber);
    }
    setupFooter(parent);
  }

  /**
   * Computes the list once and caches it; a null result is recomputed on the next call.
   */
  public JSONArray getAllowedUrls() {
    if (allowedUrls == null) {
      allowedUrls = SdkUtils.getWebPaymentUrls(config);
    }
    return allowedUrls;
  }

  /**
   * The alert info dialog comes first. A result without error info is processed directly. A
   * null result, or one carrying error info, gets the generic error dialog.
   */
  public void handleResult(RequestState data) {
    if (data != null) {
      AlertInfo alertInfo = data.getAlertInfo();
      if (alertInfo != null) {
        DialogHelper.showDialog(getActivity(), alertInfo.getTitle(), alertInfo.getMessage(),
            alertInfo.getPositiveLabel(), alertInfo.getNegativeLabel(), resultHandler, false, false, true, data);
        return;
      }
      if (data.getErrorInfo() == null) {
        processResult(data);
        return;
      }

    }
    DialogHelper.showDialog(getActivity(), getString(R.string.mk_2fa_error_title), getString(R.string.mk_2fa_try_again),
        resultHandler, true, data);
  }

  /**
   * Maps a biometric error code to a tracked event and a dialog; codes outside the listed ones are
   * tracked as UNKNOWN.
   */
  public void onBiometricError(int error) {
    String msg = null;
    switch (error) {
      // User cancel, negative button, system cancel and timeout show nothing.
      case 10:
      case 13:
      case 5:
      case 3:
        break;
      default:
        // During a lockout, only the lockout message is shown and no event is tracked.
        if (biometricLocked) {
          msg = getString(R.string.mk_2fa_bm_lockout_err);
        } else {
          String event = "UNKNOWN";
          switch (error) {
            case 2:
              event = "UNABLE_TO_PROC";
              break;
            case 11:
              event = "NO_BM";
              break;
            case 1:
              event = "HW_UNAVAIL";
              break;
            case 4:
              event = "UNABLE_NO_SPACE";
              break;
            case 14:
              event = "NO_DEV_CRED";
              break;
            case 12:
              event = "HW_NOT_PRESENT";
              break;
            case 7:
              event = "LOCKOUT";
              // Starts the 30-second lockout that messageCallback ends with message 10005.
              biometricLocked = true;
              msg = getString(R.string.mk_2fa_bm_only_generic_err1);
              handler.sendEmptyMessageDelayed(10005, 30_000L);
              break;
            case 9:
              event = "LOCKOUT_PERMANENT";
              msg = getString(R.string.mk_2fa_bm_only_generic_err2);
              break;
            case 8:
              event = "VENDOR";
              break;
          }
          // Produces for example "LOCKOUT_7", or "UNKNOWN_6" for an unlisted code.
          String json = SdkJsonHelper.buildErrorJson(event + "_" + error);
          trackEvent("SDK_EXIT_BIO_FAILED",
              new String[]{"event_data", json});
        }
        // A specific message gets a dialog with no handler. Otherwise the biometrics-unavailable
        // dialog goes to resultHandler with value 10004.
        if (SdkUtils.hasText(msg)) {
          DialogHelper.showDialog(getActivity(), null, msg,
              null, true, null);
        } else {
          DialogHelper.showDialog(getActivity(), null, getString(R.string.mk_2fa_bm_unavailable),
              resultHandler, true, Integer.valueOf(10004));
        }
        break;
    }
  }

  /**
   * Removes one bank's entry from the stored net-banking JSON map and writes it back only when the
   * entry existed; empty or missing JSON returns at once.
   */
  public final void removeNetBankingDetail(PrefStore prefs, int bankId) {
    String json = prefs.getString("branotia_netbanking_details", "");
    if (!SdkUtils.hasText(json)) return;
    Map accounts = NetBankingAccountJson.parseAccounts(json);
    if (accounts.containsKey(bankId)) {
      accounts.remove(Integer.valueOf(bankId));
      prefs.putString("branotia_netbanking_details",
          NetBankingAccountJson.serializeAccounts(accounts));
    }
  }

  /**
   * The reset type picks which stored state to clear before the result is handled: 1 removes one
   * net-banking entry, 2 clears verification prefs, 3 resets prefs but keeps the server URL.
   */
  public final void processResult(RequestState data) {
    int action = data.getResetType();
    if (action == 1) {
      removeNetBankingDetail(prefs, config.getBankId());
    } else if (action == 2) {
      SdkUtils.clearVerificationPrefs(prefs);
    } else if (action == 3) {
      SdkUtils.resetKeepingServerUrl(prefs);
    }
    // An initiateFtuForCards result only relaunches the transaction flow. Nothing is reported.
    if (data.isInitiateFtuForCards()) {
      SdkUtils.showVerifyOtpFragment(getActivity(), config, globalSessionId);
    } else {
      Map<String, String> payload = (Map<String, String>) data.getPayload();
      // "is_auth" is removed before the map goes to handleRedirect; a missing key becomes the
      // string "null", which parses as false.
      if (payload != null && Boolean.parseBoolean(String.valueOf(payload.remove("is_auth")))) {
        handleRedirect(payload, data);
      } else {
        // finish() does not stop this method, so the callbacks below are still sent after an exit
        // is requested.
        if (data.isExitScreen()) {
          requireActivity().finish();
        }
        AlertData errorData = data.getBankCallbackInfo();
        if (errorData != null) {
          SdkUtils.dispatchPaymentRequest(config.getReturnUrl(), errorData, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
        }
        ErrorDetails errorDetails = data.getMerchantCallbackInfo();
        if (errorDetails != null) {
          CallbackDispatcher.getInstance().sendResult(globalSessionId, errorDetails.getStatus(), authTypeCode, errorDetails.getSource(),
              errorDetails.getCode(), errorDetails.getMessage());
        }
      }
    }
  }

  /**
   * Reads redirect fields from the payload, records the session, dispatches the redirect when
   * allowed, then sends bank and merchant callback info as processResult does.
   */
  public final void handleRedirect(Map<String, String> map, RequestState data) {
    if (map != null) {
      // The rotated key is applied when the server reports the rotation completed;
      // applyRotatedBiometricKey also checks that this session asked for it.
      String rotationCompleted = map.get("biometric_key_rotation_completed");
      if (Boolean.parseBoolean(rotationCompleted)) {
        SdkUtils.applyRotatedBiometricKey(prefs, config);
      }
      String token = map.get("js_msg_event_token");
      String url = map.get("redirect_url");
      String body = map.get("request_body");
      boolean isPostRequest = Boolean.parseBoolean(map.get("is_post_redirect_url"));
      boolean loadRedirectUrl = Boolean.parseBoolean(map.get("load_redirect_url"));
      int code = 0;
      if (map.containsKey("code")) {
        // A "code" value that is not a whole number makes Integer.parseInt throw
        // NumberFormatException.
        code = Integer.parseInt(map.get("code"));
      }
      // The current global session id is saved as the previous one only for code 0, and only when
      // a URL is present or loading was not requested.
      if (code == 0 && (SdkUtils.hasText(url) || !loadRedirectUrl)) {
        prefs.putString("branotia_pref_mk_prev_globalsessionid", globalSessionId);
      }

      // Card payments load the redirect URL only when explicitly asked to.
      if ((config.getPaymentType() != PaymentType.CREDIT && config.getPaymentType() != PaymentType.DEBIT
          || loadRedirectUrl) && SdkUtils.hasText(url)) {
        Log.i(LOG_TAG, "Loading redirectURL:" + url);
        // POST redirects send request_body; others go out as a plain request; both carry the
        // message event token.
        if (isPostRequest) {
          SdkUtils.dispatchAuthRequest(url, body, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls(), token);
        } else {
          SdkUtils.dispatchRequest(url, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls(), token);
        }
      }
      if (data.isExitScreen()) {
        requireActivity().finish();
      }
      AlertData errorData = data.getBankCallbackInfo();
      if (errorData != null) {
        SdkUtils.dispatchPaymentRequest(config.getReturnUrl(), errorData, config.isFromIframe(), config.getScriptTemplate(), getAllowedUrls());
      }
      ErrorDetails errorDetails = data.getMerchantCallbackInfo();
      if (errorDetails != null) {
        // The visibility update goes out before the result, and only when not from an iframe.
        if (!config.isFromIframe() && errorDetails.isVisibilityUpdateNeeded()) {
          CallbackDispatcher.getInstance().sendVisibility(globalSessionId, 1, false, true);
        }
        CallbackDispatcher.getInstance().sendResult(globalSessionId, errorDetails.getStatus(), authTypeCode, errorDetails.getSource(),
            errorDetails.getCode(), errorDetails.getMessage());
      }
    }
  }
}
