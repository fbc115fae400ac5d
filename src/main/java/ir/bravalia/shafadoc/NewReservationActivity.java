/*
 * Booking confirmation screen for one time slot. It fills the header from the launching intent,
 * then sends the user to a user picker. Once a user returns, it chains three loads: insurance
 * categories if they are not cached, then the payment mode, then the node rules, and only then
 * reveals the content. The results and the picked user are kept in fields that the reserve button
 * reads. With online payment that button opens a payment page in a browser tab and finishes;
 * otherwise it calls the reserve API and shows a result dialog.
 */
package ir.bravalia.shafadoc;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.transition.Transition;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.models.InsuranceItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewReservationActivity extends BaseActivity {
	/**
	 * Slot id, sent to the reserve call and placed in the payment page path.
	 */
	long ftId;
	String time;
	String date;
	long nodeId;
	/**
	 * Zero means no user has been picked yet; onActivityResult closes the screen if the picker
	 * comes back while this is still zero.
	 */
	long userId = 0;
	/**
	 * Compared against the ids of the cached insurance categories to show the insurance name; the
	 * insurance editor result defaults it to -1, the user picker to 0.
	 */
	int insuranceId = 0;
	/**
	 * Read from the "CExI" field of the payment mode response; it only affects the view when
	 * online payment is on.
	 */
	boolean insuranceSupported;
	boolean onlinePayment;
	/**
	 * True when the picked user's codemeli value is not exactly 10 characters long; forwarded to
	 * EditInsuranceActivity.
	 */
	boolean isForeigner;
	String insuranceNumber = "";
	String userName;
	/**
	 * Moment of a successful reservation, used to work out how much of the waiting time is left.
	 */
	long reservedAt = 0;
	/**
	 * Waiting time in minutes, turned into milliseconds by multiplying by 60000; it is 1 when the
	 * extra is missing.
	 */
	float reservationWaitingTime;
	TextView rulesTextView;
	TextView protocolTextView;

	@Override
	String getTag() {
		return "NewReservationActivity";
	}

	/**
	 * Success path of the load chain: it expects a JSON array of objects, each with a fild_value
	 * string, and builds a numbered HTML list of node rules from them.
	 */
	private void loadRules() {
		ApiClient.getNodeRules(new ResponseCallback<String>() {
			@Override
			public void onSuccess(String response) {
				Log.d("response", response);
				try {
					JSONArray rules = new JSONArray(response);
					// An empty array hides both the node rules view and its expand button instead
					// of showing a bare heading.
					if (rules.length() > 0) {
						StringBuilder text = new StringBuilder();
						text.append("<b>قوانین مرکز درمانی:</b><br>");
						for (int i = 0; i < rules.length(); i++) {
							JSONObject rule = rules.getJSONObject(i);
							text.append(i + 1).append(") ").append(rule.getString("fild_value")).append("<br>");
						}
						// Removes the trailing "<br>" left after the last rule; for example, two
						// rules give "…1) a<br>2) b<br>", which becomes "…1) a<br>2) b". This runs
						// only when at least one rule exists, so the builder always ends in those
						// four characters.
						text.delete(text.length() - 4, text.length());
						protocolTextView.setText(Html.fromHtml(text.toString()));
					} else {
						protocolTextView.setVisibility(View.GONE);
						findViewById(R.id.showFullProtocolButton).setVisibility(View.GONE);
					}
					// The app-wide rules are fixed HTML with highlighted parts, set whatever the
					// response holds.
					rulesTextView.setText(Html.fromHtml("<b>قوانین نوبت‌یار:</b><br>قبل از رزرو وقت معاینه، موارد زیر را به دقت مطالعه فرمایید:<br>" +
							"۱) ضروری است رزرو اینترنتی صرفاً با مشخصات و اطلاعات بیمار انجام شود. لذا هنگام ثبت مشخصات کاربری دقت شود که اطلاعات دفترچه بیمه متعلق به خود بیمار باشد.<br>" +
							"۲) <font color='#ee4836'> در صورت مغایرت مشخصات ثبت شده، نوبت رزرو شده لغو و مبلغ پرداخت شده قابل عودت نخواهد بود.</font><br>" +
							"۳) در صورت اجازه‌ی لغو نوبت از طرف مرکز درمانی یا بیمارستان، امکان لغو نوبت<font color='#ee4836'> تا ۱ روز قبل</font> از زمان مراجعه امکان‌پذیر است. در صورت تمایل به لغو نوبت می‌توانید از قسمت «رزروهای من» اقدام نمایید.<br>" +
							"۴) توجه فرمایید در صورت<font color='#ee4836'> لغو</font> رزرو <font color='#ee4836'>از طرف کاربر، ۲۰% از مبلغ پرداخت شده کسر</font> و مابقی مبلغ به حساب کاربر عودت داده خواهد شد. مدت زمان بازگشت وجه تابع مقررات بانکی (بین ۲۴ تا ۷۲ ساعت) است.<br>" +
							"۵) در صورت لغو نوبت از سوی مرکز درمانی، به شماره موبایل ثبت شده در حساب کاربری پیامک ارسال خواهد شد.<br>" +
							"۶) رزرو نوبت در این مرکز درمانی به منزله داشتن نوبت ملاقات با پزشک در تاریخ مورد نظر است و شماره‌ی نوبت در موقع مراجعه مشخص خواهد شد.<br>" +
							"۷) در صورت رزرو نوبت و <font color='#ee4836'>عدم مراجعه بیش از ۲ بار، حساب کاربر مسدود</font> خواهد شد."));
					// loadPaymentInfo disabled the button, so it is re-synced here with the
					// checkbox; this keeps reserve enabled only while the rules are accepted.
					findViewById(R.id.reserveButton).setEnabled(((CheckBox) findViewById(R.id.ruleCheckBox)).isChecked());
					findViewById(R.id.progressBar).setVisibility(View.GONE);
					findViewById(R.id.content).setVisibility(View.VISIBLE);
					// Without online payment the insurance notice keeps whatever visibility the
					// layout gives it.
					if (onlinePayment)
						findViewById(R.id.insurance_support_excluded).setVisibility(insuranceSupported ? View.VISIBLE : View.GONE);
					String insuranceName = "";
					// Linear scan of the cached categories where the last matching id wins; with
					// no match the label shows an empty name.
					for (InsuranceItem item : AppController.getInstance().categories) if (item.id == insuranceId) insuranceName = item.name;
					((TextView) findViewById(R.id.insurance_support_text)).setText("بیمه: " + insuranceName);
				} catch (JSONException e) {
					// On a parse error only the spinner is hidden, so the content stays hidden.
					e.printStackTrace();
					findViewById(R.id.progressBar).setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(String error) {
				findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
		}, "NewReservationActivity", nodeId);
	}

	/**
	 * Disables reserve and swaps the content for the spinner first, so a stale button cannot be
	 * used while data for a new user or insurance is reloading.
	 */
	private void loadPaymentInfo() {
		findViewById(R.id.reserveButton).setEnabled(false);
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.content).setVisibility(View.GONE);
		// With no cached categories it loads them and calls itself again; the retry takes the else
		// branch only once the loader has filled categories.
		if (AppController.getInstance().categories == null) {
			AppUtils.loadInsurances(new ResponseCallback<Void>() {
				@Override
				public void onSuccess(Void result) {
					loadPaymentInfo();
				}

				@Override
				public void onError(String error) {
					findViewById(R.id.progressBar).setVisibility(View.GONE);
				}
			});
		} else {
			ApiClient.getPaymentMode(new ResponseCallback<String>() {
				@Override
				public void onSuccess(String response) {
					Log.d("getPaymentMode", response);
					try {
						JSONObject data = new JSONObject(response);
						insuranceSupported = data.getBoolean("CExI");
						// Exact, case-sensitive match: any other mode value makes the reserve
						// button call the API directly.
						onlinePayment = data.getString("paymentMode").equals("Online");
						// Rules load only after the payment mode is parsed, because their success
						// path reads onlinePayment and insuranceSupported. If parsing fails, the
						// spinner is hidden and the content stays hidden.
						loadRules();
					} catch (JSONException ignore) {
						findViewById(R.id.progressBar).setVisibility(View.GONE);
					}
				}

				@Override
				public void onError(String error) {
					findViewById(R.id.progressBar).setVisibility(View.GONE);
				}
			}, "NewReservationActivity", nodeId, userId);
		}
	}

	/**
	 * Opens the payment page for this slot and user in a Custom Tab. It then reports RESULT_OK and
	 * finishes right away, without waiting for the payment outcome. If no activity can handle the
	 * intent, a message is shown and the screen stays open.
	 */
	public void payOnline(long ftId, long userId) {
		try {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
			builder.setShowTitle(true);
			builder.enableUrlBarHiding();
			builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
			CustomTabsIntent customTabsIntent = builder.build();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
				customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + getPackageName()));
			// The tab is launched from the application context rather than this activity, which
			// requires a new task.
			customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			customTabsIntent.launchUrl(getApplicationContext(), Uri.parse("https://www.clinic-booking.example/fa/mobilePayment/" + ftId + "/" + userId));
			setResult(RESULT_OK);
			finish();
		} catch (ActivityNotFoundException e) {
			AppUtils.showMessage(this, "انجام عملیات پرداخت بدلیل عدم وجود امکان مرور وب در دستگاه شما امکان پذیر نیست.");
		}
	}

	/**
	 * Request 0 is the user picker and request 2 is the insurance editor; other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK) {
					userId = data.getLongExtra("id", 0);
					insuranceId = data.getIntExtra("insuranceId", 0);
					insuranceNumber = data.getStringExtra("insuranceNumber");
					userName = data.getStringExtra("name");
					// The codemeli extra must be present, because its length is read without a
					// null check.
					isForeigner = data.getStringExtra("codemeli").length() != 10;
					((TextView) findViewById(R.id.userNameTextView)).setText("نام کاربر: " + userName);
					// A picker that returns OK but with id 0 (or no id) closes the screen.
					if (userId == 0) {
						finish();
					} else {
						loadPaymentInfo();
					}
				} else if (userId == 0) finish();
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					insuranceId = data.getIntExtra("insuranceId", -1);
					insuranceNumber = data.getStringExtra("insuranceNumber");
					// Reloads the chain so the insurance label and payment data reflect the new
					// insurance.
					loadPaymentInfo();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_reservation);
		// The launching intent must carry extras, because the bundle is read without a null check.
		final Bundle bundle = getIntent().getExtras();
		String name = bundle.getString("name");
		String node = bundle.getString("nodeName");
		String avatar = bundle.getString("avatar");
		date = bundle.getString("date");
		time = bundle.getString("time");
		nodeId = bundle.getLong("nodeId");
		ftId = bundle.getLong("ftId");
		bundle.getInt("type", 0);
		reservationWaitingTime = bundle.getFloat("reservationWaitingTime", 1);
		this.rulesTextView = findViewById(R.id.rulesTextView);
		this.protocolTextView = findViewById(R.id.protocolTextView);
		((TextView) findViewById(R.id.name_txt)).setText(name);
		((TextView) findViewById(R.id.node_txt)).setText(node);
		((TextView) findViewById(R.id.date_text)).setText("تاریخ: " + date);
		((TextView) findViewById(R.id.time_text)).setText("ساعت: " + time);
		((RequestBuilder) Glide.with(this)
				.load(avatar)
				.d())
				.into((CircleImageView) findViewById(R.id.avatar));
		// On API 21 and above, the picker opens only when the shared element enter transition
		// ends; the listener removes itself so that it fires once. Older versions open the picker
		// immediately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
				@Override
				public void onTransitionStart(Transition transition) {

				}

				@Override
				public void onTransitionEnd(Transition transition) {
					getWindow().getSharedElementEnterTransition().removeListener(this);
					startActivityForResult(new Intent(NewReservationActivity.this, UserSelectionActivity.class), 0);
				}

				@Override
				public void onTransitionCancel(Transition transition) {

				}

				@Override
				public void onTransitionPause(Transition transition) {

				}

				@Override
				public void onTransitionResume(Transition transition) {

				}
			});
		} else {
			startActivityForResult(new Intent(NewReservationActivity.this, UserSelectionActivity.class), 0);
		}
		// Same request code as the first pick, so the result goes through the same handling,
		// including the reload.
		findViewById(R.id.changeUserButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(NewReservationActivity.this, UserSelectionActivity.class), 0);
			}
		});
		findViewById(R.id.changeInsuranceButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 2 routes the result to the insurance branch of onActivityResult.
				startActivityForResult(new Intent(NewReservationActivity.this, EditInsuranceActivity.class)
						.putExtra("userId", userId)
						.putExtra("insuranceId", insuranceId)
						.putExtra("insuranceNum", insuranceNumber)
						.putExtra("isForeigner", isForeigner), 2);
			}
		});
		((CheckBox) findViewById(R.id.ruleCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking the rules box is the only way the user can enable reserve.
				if (isChecked) findViewById(R.id.reserveButton).setEnabled(true);
				else findViewById(R.id.reserveButton).setEnabled(false);
			}
		});
		findViewById(R.id.showRulesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.rulesLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.showRulesButton).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.showFullRulesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Integer.MAX_VALUE marks the expanded state; collapsing limits the rules to 5
				// lines and switches the arrow and label.
				if (rulesTextView.getMaxLines() == Integer.MAX_VALUE) {
					rulesTextView.setMaxLines(5);
					((TextView) findViewById(R.id.showFullRulesButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
					((TextView) findViewById(R.id.showFullRulesButton)).setText("بیشتر");
				} else {
					rulesTextView.setMaxLines(Integer.MAX_VALUE);
					((TextView) findViewById(R.id.showFullRulesButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
					((TextView) findViewById(R.id.showFullRulesButton)).setText("بستن");
				}
			}
		});
		findViewById(R.id.showFullProtocolButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same expand and collapse toggle, applied to the node rules view.
				if (protocolTextView.getMaxLines() == Integer.MAX_VALUE) {
					protocolTextView.setMaxLines(5);
					((TextView) findViewById(R.id.showFullProtocolButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
					((TextView) findViewById(R.id.showFullProtocolButton)).setText("بیشتر");
				} else {
					protocolTextView.setMaxLines(Integer.MAX_VALUE);
					((TextView) findViewById(R.id.showFullProtocolButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
					((TextView) findViewById(R.id.showFullProtocolButton)).setText("بستن");
				}
			}
		});
		findViewById(R.id.reserveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once so that repeated taps cannot send several reservations. The API
				// path does not re-enable it, so a new attempt needs the checkbox to be toggled.
				findViewById(R.id.reserveButton).setEnabled(false);
				if (onlinePayment) {
					payOnline(ftId, userId);
				} else {
					findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					findViewById(R.id.content).setVisibility(View.GONE);
					ApiClient.reserve(new ResponseCallback<String>() {
						@Override
						public void onSuccess(final String response) {
							findViewById(R.id.progressBar).setVisibility(View.GONE);
							findViewById(R.id.content).setVisibility(View.VISIBLE);
							try {
								// The boolean "return" field picks between the success and failure
								// dialogs. A response that is not such a JSON object falls through
								// to the catch, which shows the raw text.
								if (new JSONObject(response).getBoolean("return")) {
									reservedAt = System.currentTimeMillis();
									// Stores a "reserved" flag in the shared preferences file
									// named "preferences".
									getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("reserved", true).apply();
									AlertDialog.Builder builder = new AlertDialog.Builder(NewReservationActivity.this);
									builder.setView(R.layout.layout_dialog);
									// Built with a null listener and replaced after show(), so
									// tapping the button does not dismiss the dialog before the
									// wait screen opens.
									builder.setPositiveButton("مشاهده لیست رزرو", null);
									builder.setNeutralButton("ادامه", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											setResult(RESULT_OK);
											finish();
										}
									});
									AlertDialog alertDialog = builder.create();
									alertDialog.show();
									alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View mView) {
											// Remaining wait is the waiting time in milliseconds
											// minus the time since success. For example, a
											// 1-minute wait tapped 20 seconds after success gives
											// 60000 − 20000 = 40000 ms. ProgressActivity gets that
											// length, and after 40 seconds this screen finishes
											// and opens ReservedTimesActivity for the user.
											long currentTimeMillis = System.currentTimeMillis();
											startActivity(new Intent(NewReservationActivity.this, ProgressActivity.class)
													.putExtra("message", "نوبت شما در حال آماده سازی است، لطفا چند لحظه صبر کنید.")
													.putExtra("length", (long) (reservationWaitingTime * 60000.0f) - (currentTimeMillis - reservedAt)));
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													setResult(RESULT_OK);
													finish();
													Intent i = new Intent(NewReservationActivity.this, ReservedTimesActivity.class);
													i.putExtra("userId", userId);
													i.putExtra("name", userName);
													startActivity(i);
												}
											}, (long) ((reservationWaitingTime * 60000.0f) - (currentTimeMillis - reservedAt)));
										}
									});
									alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
									alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
									((TextView) alertDialog.findViewById(R.id.title)).setText("توجه!");
									TextView textView = ((TextView) alertDialog.findViewById(R.id.text));
									SpannableString spannableString = new SpannableString(getResources().getString(R.string.successful_reserve_message));
									Drawable drawable = getResources().getDrawable(R.drawable.check_mark_green);
									// The check mark is a square as tall as one line of the
									// message text.
									int size = textView.getLineHeight();
									drawable.setBounds(0, 0, size, size);
									// Draws the check mark at the start of the message, lifted by half the font descent
									spannableString.setSpan(new ImageSpan(drawable) {
										@Override
										public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
											Drawable b = getDrawable();
											canvas.save();
											// Places the drawable's bottom on the line bottom and
											// then raises it by half the descent. For example,
											// bottom 60, drawable bottom 40 and descent 10 give 20
											// − 5 = 15.
											int transY = bottom - b.getBounds().bottom;
											transY -= paint.getFontMetricsInt().descent / 2;
											canvas.translate(x, transY);
											b.draw(canvas);
											canvas.restore();
										}
									}, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
									textView.setText(spannableString);
									// Only successful reservations are counted as a custom
									// analytics event.
									Answers.getInstance().logCustom(new CustomEvent("Reservation"));
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(NewReservationActivity.this);
									builder.setView(R.layout.layout_dialog);
									builder.setPositiveButton("ادامه", null);
									AlertDialog alertDialog = builder.create();
									alertDialog.show();
									alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
									((TextView) alertDialog.findViewById(R.id.title)).setText("خطا!");
									((TextView) alertDialog.findViewById(R.id.text)).setText(getResources().getString(R.string.unsuccessful_reserve));
								}
							} catch (JSONException e) {
								AlertDialog.Builder builder = new AlertDialog.Builder(NewReservationActivity.this);
								builder.setView(R.layout.layout_dialog);
								builder.setPositiveButton("ادامه", null);
								AlertDialog alertDialog = builder.create();
								alertDialog.show();
								alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
								((TextView) alertDialog.findViewById(R.id.title)).setText("اخطار");
								((TextView) alertDialog.findViewById(R.id.text)).setText(response.replaceAll("\"", ""));
							}
						}

						@Override
						public void onError(String error) {
							// The content comes back, but reserve stays disabled until the
							// checkbox is toggled.
							findViewById(R.id.progressBar).setVisibility(View.GONE);
							findViewById(R.id.content).setVisibility(View.VISIBLE);
						}
					}, "NewReservationActivity", ftId, userId);
				}
			}
		});
	}
}
