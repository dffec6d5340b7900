/*
 * Runs the checkout screen: it gathers the receiver's name, phone, zip and address plus an ATM or
 * credit-card choice, validates them, and then drives a chain of server requests. checkForm leads
 * to addDiscount when the freeShipping extra is set, then to checkOut, whose returned poID goes to
 * payment. payment either hands off to a CreditCard dialog or posts an ATM payment, and each
 * outcome ends in showRemittance's dialog, which returns to MainActivity. payMethod is shared
 * state: setPayMethod writes it, and validation and payment read it. The history button refills
 * the form from a past receiver by parsing the address format that checkOut writes.
 */
package co.bramelio.cart;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.bramelio.Consts;
import co.bramelio.MainActivity;
import co.bramelio.R;
import co.bramelio.util.Request;
import co.bramelio.util.ResponseListener;

import com.evtevan.csdk.util.Assist;
import com.evtevan.csdk.util.ReqUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends Activity {

  private static final String LOG_TAG = "CheckoutActivity";

  private Button historyButton;
  private TextView nameTextView;
  private TextView phoneTextView;
  private TextView zipTextView;
  private TextView addressTextView;
  private TextView address2TextView;

  private Button paymentButton;

  private Button atmButton;
  private Button creditCardButton;
  private View creditCardDetailView;
  private TextView cardNoTextView;
  private TextView cardCodeTextView;
  private TextView cardMonthTextView;
  private TextView cardYearTextView;

  /**
   * Current payment choice, read by checkForm and payment. It starts as ATM to match the
   * setPayMethod call in onCreate and changes only through setPayMethod.
   */
  private int payMethod = Consts.PAY_METHOD_ATM;

  /**
   * Binds the views, defaults to ATM and wires the listeners. Only the ATM and credit-card button
   * animations change the card detail view's visibility.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_checkout);

    historyButton = (Button) findViewById(R.id.history);
    nameTextView = (TextView) findViewById(R.id.name);
    phoneTextView = (TextView) findViewById(R.id.phone);
    zipTextView = (TextView) findViewById(R.id.zip);
    addressTextView = (TextView) findViewById(R.id.address);
    address2TextView = (TextView) findViewById(R.id.address2);
    paymentButton = (Button) findViewById(R.id.payment);
    atmButton = (Button) findViewById(R.id.atm);
    creditCardButton = (Button) findViewById(R.id.credit_card);
    creditCardDetailView = findViewById(R.id.credit_card_detail);
    cardNoTextView = (TextView) findViewById(R.id.card_no);
    cardCodeTextView = (TextView) findViewById(R.id.card_code);
    cardMonthTextView = (TextView) findViewById(R.id.card_month);
    cardYearTextView = (TextView) findViewById(R.id.card_year);

    getActionBar().setDisplayHomeAsUpEnabled(true);

    // 預設 ATM 轉帳
    setPayMethod(Consts.PAY_METHOD_ATM);

    // Runs on both gaining and losing focus, resetting the field's border and clearing its error
    // text. It expects the field's previous sibling to be a ViewGroup whose child at index 1 is
    // the error TextView. For a field that is its parent's first child, getChildAt(-1) returns
    // null and the clearing is skipped.
    View.OnFocusChangeListener fcl = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        v.setBackgroundResource(R.drawable.border);
        ViewGroup vg = (ViewGroup) v.getParent();
        int pos = vg.indexOfChild(v);

        vg = (ViewGroup) vg.getChildAt(pos - 1);
        if (vg != null) {
          TextView err = (TextView) vg.getChildAt(1);
          err.setText("");
        }
      }
    };
    // address2 gets no listener, since checkForm marks address errors only on addressTextView.
    nameTextView.setOnFocusChangeListener(fcl);
    addressTextView.setOnFocusChangeListener(fcl);
    zipTextView.setOnFocusChangeListener(fcl);
    phoneTextView.setOnFocusChangeListener(fcl);

    setHistoryButtonListener();
    setCreditCardListener();

    paymentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkForm();
      }
    });

    atmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setPayMethod(Consts.PAY_METHOD_ATM);
        atmButton.setBackgroundResource(R.drawable.edit_text_select);
        atmButton.setTextColor(getResources().getColor(R.color.checkout_edit_text_select));
        creditCardButton.setBackgroundResource(R.drawable.edit_text_normal);
        creditCardButton.setTextColor(getResources().getColor(R.color.checkout_edit_text_normal));
        // Fades the card details to transparent over 300 ms, then sets GONE at the end so the
        // hidden block no longer takes layout space.
        creditCardDetailView.animate().alpha(0f).setDuration(300).setListener(new Animator.AnimatorListener() {
          public void onAnimationStart(Animator animation) {
          }

          public void onAnimationRepeat(Animator animation) {
          }

          public void onAnimationEnd(Animator animation) {
            creditCardDetailView.setVisibility(View.GONE);
          }

          public void onAnimationCancel(Animator animation) {
          }
        });
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_checkout, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home)
      finish();

    return super.onOptionsItemSelected(item);
  }

  /**
   * Stores the choice locally before the request, so validation and payment use it at once. The
   * method code is appended to the path: ATM's 5 gives .../setPayMethod/5. The reply does not
   * change payMethod.
   */
  private void setPayMethod(int method) {
    payMethod = method;
    String url = "https://shop.api.example/epay/cart/setPayMethod/" + method;
    Log.i(LOG_TAG, "[setPayMethod] " + url);

    Request.send(url, ReqUtil.getToken(), new ResponseListener() {
      @Override
      public void onSuccess(JSONObject json) {
        if (Assist.getErrCode(json) != 0) {
        }
      }
    });
  }

  /**
   * Runs all four field checks before deciding, so every failing field shows its error and red
   * border at the same time; findErr collects the result. Phone is required only for credit card.
   * Address passes when address and address2 together exceed five characters: 3 + 2 = 5 fails, 3 +
   * 3 passes.
   */
  private void checkForm() {
    String name = nameTextView.getText().toString();
    String zip = zipTextView.getText().toString();
    String address = addressTextView.getText().toString();
    String address2 = address2TextView.getText().toString();
    String phone = phoneTextView.getText().toString();
    boolean findErr = false;

    if (name.length() == 0) {
      ((TextView)findViewById(R.id.name_err)).setText("請勿空白");
      nameTextView.setBackgroundResource(R.drawable.border_error);
      findErr = true;
    }

    if (zip.length() < 3) {
      ((TextView)findViewById(R.id.zip_err)).setText("郵遞區號至少３碼");
      zipTextView.setBackgroundResource(R.drawable.border_error);
      findErr = true;
    }

    if (address.length() + address2.length() <= 5) {
      ((TextView)findViewById(R.id.address_err)).setText("請輸入完整地址");
      addressTextView.setBackgroundResource(R.drawable.border_error);
      findErr = true;
    }

    if (phone.length() == 0 && payMethod == Consts.PAY_METHOD_CREDITCARD) {
      ((TextView)findViewById(R.id.phone_err)).setText("請勿空白");
      phoneTextView.setBackgroundResource(R.drawable.border_error);
      findErr = true;
    }

    if (!findErr) {
      // Card fields are checked only once the receiver fields pass, and the checks stop at the
      // first failure with a toast. A month or year that is not an integer stops here, before the
      // card number is checked.
      if (payMethod == Consts.PAY_METHOD_CREDITCARD) {
        // Removes the dashes the card-number watcher inserts, so 1234-5678-9012-3456 becomes the
        // 16 digits checkCardNumber requires.
        String cardNo = cardNoTextView.getText().toString().replaceAll("-", "");
        String cardCode = cardCodeTextView.getText().toString();
        int cardMonth;
        int cardYear;
        try {
          cardMonth = Integer.parseInt(cardMonthTextView.getText().toString());
          cardYear = Integer.parseInt(cardYearTextView.getText().toString());
        } catch (NumberFormatException e) {
          Assist.showToast(this, "日期錯誤");
          return;
        }

        if (!checkCardNumber(cardNo)) {
          Assist.showToast(this, "信用卡格式錯誤，請再檢查");
          return;
        }
        if (cardMonth > 12) {
          Assist.showToast(this, "日期錯誤");
          return;
        }
        if (cardCode.length() != 3) {
          Assist.showToast(this, "請輸入末三碼");
          return;
        }
      }

      // With freeShipping set, the discount request goes first and checkOut runs from its success
      // callback, which does not inspect the reply; otherwise checkOut runs directly.
      if (getIntent().getBooleanExtra("freeShipping", false))
        addDiscount();
      else
        checkOut();
    }
  }

  /**
   * Sends the discount request with a fixed 1 in the path and continues the checkout chain only
   * through onSuccess.
   */
  private void addDiscount() {
    String url = "https://shop.api.example/epay/cart/addDiscount/1";

    Request.send(url, ReqUtil.getToken(), new ResponseListener() {
      @Override
      public void onSuccess(JSONObject json) {
        checkOut();
      }
    });
  }

  /**
   * Rereads the form rather than taking checkForm's values. The addr field joins zip, a dash and
   * both address parts: zip 100, address XX市YY區 and address2 ZZ路 give 100-XX市YY區ZZ路, the form the
   * history dialog later splits apart. On success the returned poID goes to payment; otherwise the
   * server's message is toasted.
   */
  private void checkOut() {
    String name = nameTextView.getText().toString();
    String zip = zipTextView.getText().toString();
    String address = addressTextView.getText().toString();
    String address2 = address2TextView.getText().toString();
    String phone = phoneTextView.getText().toString();

    // The %20 in the pattern contains no pattern letters, so it is copied into the note literally,
    // giving the same pre-encoded spaces as the note prefix.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd%20HH:mm");
    Date curDate = new Date(System.currentTimeMillis());
    String note = formatter.format(curDate);

    JSONObject postData = new JSONObject();

    try {
      postData.put("name", name).put("addr", zip + "-" + address + address2)
          .put("phone", phone).put("note", "Order%20from%20android%20at%20" + note);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    String url = "https://shop.api.example/epay/cart/checkOut";

    Request.send(url, ReqUtil.getToken(), postData, new ResponseListener() {
      @Override
      public void onSuccess(JSONObject json) {
        if (Assist.getErrCode(json) == 0) {
          try {
            String poID = Assist.getValue(json).getString("poID");
            payment(poID);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          Assist.showToast(CheckoutActivity.this, Assist.getMessage(json));
        }
      }
    });
    Log.i(LOG_TAG, "[checkOut] " + url);
  }

  /**
   * Branches on payMethod. Credit card hands the payment URL to the card dialog. ATM posts
   * isOfficial 1 to that URL and expects remittance_no, remittance, deadline_time and amount in
   * the returned value.
   */
  private void payment(String poID) {
    String url = "https://shop.api.example/epay/cart/payment/" + poID;
    JSONObject postData = new JSONObject();
    
    if (payMethod == Consts.PAY_METHOD_CREDITCARD) {
      payByCreditCard(url);
    } else {
    
      try {
        postData.put("isOfficial", 1);
      } catch (Exception e) {
        e.printStackTrace();
      }
      
      Log.i(LOG_TAG, "[payment] " + url);
  
      Request.send(url, ReqUtil.getToken(), postData, new ResponseListener() {
        @Override
        public void onSuccess(JSONObject json) {
          if (Assist.getErrCode(json) == 0) {
            Log.i(LOG_TAG, json.toString());
            JSONObject obj = Assist.getValue(json);
            try {
              String remittance_no = obj.getString("remittance_no");
              String remittance = obj.getString("remittance");
              // Replaces the T separator with a newline so the date and time sit on two lines,
              // then drops the last five characters of the result. The second replace finds no T
              // left.
              String deadline = obj.getString("deadline_time").replace("T", "\n");
              deadline = deadline.replace("T", "\n").substring(0, deadline.length() - 5);
              String amount = obj.getString("amount");
  
              showRemittance(true, remittance_no, remittance, deadline, amount);
  
            } catch (JSONException e) {
              e.printStackTrace();
            }
  
          } else {
            // A nonzero error code shows the failure dialog with no remittance details.
            showRemittance(false, null, null, null, null);
          }
        }
      });
    }
  }

  /**
   * Parses the card fields again from the views; checkForm parsed the same fields before the
   * request chain started. The callback treats a zero errCode as success, and optInt gives 0 when
   * errCode is absent, so a reply without it also counts as success. onFail shows the failure
   * dialog.
   */
  private void payByCreditCard(String url) {
    String cardNo = cardNoTextView.getText().toString().replaceAll("-", "");
    String cardCode = cardCodeTextView.getText().toString();
    int cardMonth = Integer.parseInt(cardMonthTextView.getText().toString());
    int cardYear = Integer.parseInt(cardYearTextView.getText().toString());
    
    ResponseListener callback = new ResponseListener() {
      @Override
      public void onSuccess(JSONObject json) {
        if (json.optInt("errCode") == 0) {
          showRemittance(true, null, null, null, null);
        }
        else {
          showRemittance(false, null, null, null, null);
        }
      }

      @Override
      public void onFail(Exception err) {
        showRemittance(false, null, null, null, null);
      }
    };
    
    CreditCard creditCard = new CreditCard(this, url);
    creditCard.setTest(false);
    creditCard.setCardInfo(cardNo, cardMonth, cardYear, cardCode).callback(callback).show();
  }

  /**
   * Builds one non-cancelable dialog with three layouts. Success with remittance details appears
   * when remittance_no is non-null (the ATM path), success with only a message on the card path,
   * and failure otherwise. Its only button reopens MainActivity and finishes this activity, so
   * every payment outcome leaves checkout.
   */
  private void showRemittance(boolean success, String remittance_no, String remittance,
      String deadline_time, String amount) {

    View inputView = LayoutInflater.from(CheckoutActivity.this).inflate(R.layout.transaction_dialog, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this);
    builder.setView(inputView);
    builder.setCancelable(false);
    builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent it = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP removes activities stacked above MainActivity in the task, so going back lands
        // on MainActivity rather than on a growing stack.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
      }
    });

    AlertDialog alertDialog = builder.create();

    TextView remittanceNoTextView = (TextView) inputView.findViewById(R.id.remittance_no);
    TextView remittanceTextView = (TextView) inputView.findViewById(R.id.remittance);

    if (success) {

      if (remittance_no != null) {
        remittanceNoTextView.setText(remittance_no);
        remittanceTextView.setText(remittance);
        ((TextView) inputView.findViewById(R.id.message)).setText("請記得在三天內完成匯款，不然訂單被取消就糗了！");
        ((TextView) inputView.findViewById(R.id.remittance_no)).setText(remittance_no);
        ((TextView) inputView.findViewById(R.id.remittance)).setText(remittance);
      } else {
        inputView.findViewById(R.id.remittance_block).setVisibility(View.GONE);
        ((TextView) inputView.findViewById(R.id.message)).setText("付款成功！");
      }

      // Success keeps only the success view; the fail view is hidden.
      inputView.findViewById(R.id.fail).setVisibility(View.GONE);
    } else {
      // Failure hides both the success view and the remittance block, leaving the retry message.
      inputView.findViewById(R.id.success).setVisibility(View.GONE);
      inputView.findViewById(R.id.remittance_block).setVisibility(View.GONE);
      ((TextView) inputView.findViewById(R.id.message)).setText("因為種種原因，你的交易動作無法順利完成。請確認網路與信用卡資訊無誤後再試一次吧！");
    }

    alertDialog.show();
  }

  /**
   * On each click, requests past receivers with _ps set to 5 and shows them in a dialog only when
   * the error code is 0; a nonzero code shows nothing. Picking a row refills name, zip, address
   * and address2 and closes the dialog.
   */
  private void setHistoryButtonListener() {
    historyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final View inputView =
            LayoutInflater.from(CheckoutActivity.this).inflate(R.layout.dialog_history_receiver,
                null);

        String url = "https://shop.api.example/epay/cart/receiver/";
        JSONObject postData = new JSONObject();

        try {
          postData.put("_ps", 5);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        Request.send(url, ReqUtil.getToken(), postData, new ResponseListener() {
          @Override
          public void onSuccess(JSONObject json) {
            if (Assist.getErrCode(json) == 0) {
              AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this);
              builder.setView(inputView);
              final AlertDialog alertDialog = builder.create();

              final JSONArray ary = Assist.getList(json);
              final HistoryReceiverAdapter adapter =
                  new HistoryReceiverAdapter(CheckoutActivity.this, ary);
              final ListView lv = (ListView) inputView.findViewById(R.id.items);
              lv.setAdapter(adapter);
              lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  // optJSONObject returns null for an out-of-range position or a non-object entry,
                  // in which case the click does nothing.
                  JSONObject object = ary.optJSONObject(position);
                  if (object != null) {
                    String receiver = object.optString("receiver", "");
                    String addr = object.optString("addr", "");
                    String zip="";
                    String city="";
                    String County="";
                    int index=0;
                    
                    // A leading digit marks a zip before the first '-', the form checkOut writes,
                    // e.g. "100-XX市YY區ZZ路" gives zip "100" and leaves "XX市YY區ZZ路". Without a
                    // '-' the whole address stays.
                    if (Character.isDigit(addr.charAt(0)) && addr.indexOf('-') > 0) {
                      // index moves one past the dash, so the later substring drops both the zip
                      // and the dash.
                      index = addr.indexOf('-');
                      zip = addr.substring(0, index);
                      index=index+1;
                    } 
                    
                    addr = addr.substring(index);

                    index=0;
                    // Takes the first three characters as the city or county, e.g. XX市. addr must
                    // therefore hold at least three characters after the zip, and the checks below
                    // look at its third character.
                    city = addr.substring(0, 3);
                   
                   
                    // For a 市, the district runs through the first 區: "XX市YY區ZZ路" gives County
                    // "YY區" and address2 "ZZ路"; with no 區, County is empty and address2 "YY路".
                    if (city.charAt(2)=='市') {
                      // When no 區 is found, indexOf gives -1 and Math.max raises it to 2.
                      // substring(3, 3) then yields an empty County, and index becomes 3, just
                      // past the city.
                      index = Math.max(addr.indexOf('區', index), 2);
                      County = addr.substring(3, index+1);
                      index=index+1;
                    }
                    else if (city.charAt(2)=='縣') {
                      // Tries 鄉, then 鎮, then 市, taking the first kind found rather than the
                      // earliest position: AA縣BB鄉CC路 gives County BB鄉 and leaves CC路.
                      int i = addr.indexOf('鄉', index);
                      if (i < 0)
                       i = addr.indexOf('鎮', index);
                      if (i < 0)
                       i = addr.indexOf('市', index);
                      if (i > 0) {
                        County = addr.substring(3, i+1);
                        index = i+1;
                      }
                    }
                    
                    // When a city or county matched above, this strips it with its district;
                    // otherwise index is still 0 and the whole remainder is kept.
                    addr = addr.substring(index);
                    
                    // address gets the city plus district and address2 the rest, which checkOut
                    // joins back after the zip.
                    nameTextView.setText(receiver);
                    zipTextView.setText(zip);                
                    addressTextView.setText(city+County);
                    address2TextView.setText(addr);
                    alertDialog.dismiss();
                  }
                }
              });
              alertDialog.show();
            }
          }
        });
      }
    });
  }

  /**
   * Wires the credit-card choice and three watchers that move focus forward. The card number
   * passes focus on at 19 characters, then month and year at 2 each, ending at the security code.
   */
  private void setCreditCardListener() {
    creditCardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setPayMethod(Consts.PAY_METHOD_CREDITCARD);
        creditCardButton.setBackgroundResource(R.drawable.edit_text_select);
        creditCardButton.setTextColor(getResources().getColor(R.color.checkout_edit_text_select));
        atmButton.setBackgroundResource(R.drawable.edit_text_normal);
        atmButton.setTextColor(getResources().getColor(R.color.checkout_edit_text_normal));

        // Sets VISIBLE as the fade-in starts, so the block, which is GONE after the ATM fade-out,
        // is laid out while its alpha rises to 1 over 300 ms.
        creditCardDetailView.animate().alpha(1f).setDuration(300).setListener(new Animator.AnimatorListener() {
          public void onAnimationStart(Animator animation) {
            creditCardDetailView.setVisibility(View.VISIBLE);
          }

          public void onAnimationRepeat(Animator animation) {
          }

          public void onAnimationEnd(Animator animation) {
          }

          public void onAnimationCancel(Animator animation) {
          }
        });
      }
    });

    cardNoTextView.addTextChangedListener(new TextWatcher() {
      private static final char divider = '-';

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Deleting back onto a dash removes the dash too: 1234-5 backspaced to 1234- has length 5
        // and ends in a dash, so it becomes 1234.
        if (s.length() > 0 && s.length() % 5 == 0) {
          final char c = s.charAt(s.length() - 1);
          if (divider == c) {
            s.delete(s.length() - 1, s.length());
          }
        }

        // A digit that brings the length to a multiple of five gets a dash inserted before it:
        // 12345 becomes 1234-5. The insert re-enters afterTextChanged, but the new length 6 is not
        // a multiple of five. The split check allows at most three dashes in all, so a 20th
        // character gets none.
        if (s.length() > 0 && s.length() % 5 == 0) {
          char c = s.charAt(s.length() - 1);
          if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(divider)).length <= 3) {
            s.insert(s.length() - 1, String.valueOf(divider));
          }
        }

        // 19 is 16 digits plus three dashes.
        if (s.length() == 19) {
          cardMonthTextView.requestFocus();
        }
      }
    });

    cardMonthTextView.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // A two-digit month moves focus to the year.
        if (s.length() == 2) {
          cardYearTextView.requestFocus();
        }
      }
    });

    cardYearTextView.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // A two-digit year moves focus to the security code.
        if (s.length() == 2) {
          cardCodeTextView.requestFocus();
        }
      }
    });
  }

  // 信用卡檢查碼
  private boolean checkCardNumber(String cardNumber) {
    // Luhn check on exactly 16 characters. Digits at indexes 0, 2, ..., 14 are doubled, and a
    // doubled value over 9 becomes its digit sum via %10 + 1 (14 gives 5). The sum plus the last
    // digit must be a multiple of 10. For 4111111111111111 the doubled 4 gives 8, seven doubled 1s
    // give 14 and seven plain 1s give 7, for 29; adding the last 1 makes 30, so it passes.
    boolean valid = false;

    if (cardNumber.length() != 16) {
      return false;
    }

    char[] chars = cardNumber.substring(0, 15).toCharArray();
    int[] nums = new int[15];
    int sum = 0;

    for (int i = 0; i < chars.length; i++) {
      nums[i] = Character.getNumericValue(chars[i]);
      if ((i & 1) == 0) {
        nums[i] = nums[i] * 2;
        nums[i] = nums[i] > 9 ? (nums[i] % 10 + 1) : nums[i];
      }
    }

    for (int t : nums) {
      sum += t;
    }

    int lastDigit = Character.getNumericValue(cardNumber.charAt(15));
    int checkcode = (sum + lastDigit) % 10;

    valid = checkcode == 0;

    return valid;
  }
}
