/*
 * Signup screen that shows a form, checks the visible fields, fills a configured URI template with
 * the typed values and sends it on a background HttpRequestThread. The static signupHandler
 * receives that thread's answer. It decides success or failure from configured marker strings,
 * pulls credentials and profile values out of the answer, saves them as settings and then either
 * opens SmsCodeVerify or finishes the screen. The static instance, the static typed values and
 * formFields are shared by the activity, the thread and the handler; hidePassword masks whatever
 * sipPassword createAccount stored last. Which fields appear is decided in onCreate, from a
 * DISPLAYFIELDS parameter or from the placeholders found in the configured URI, and createAccount
 * validates only fields whose layout is visible. httpResponseHandler parses answers for other
 * action tags: the DID number list, the country list, dynamic form fields and the dynamic new-user
 * result.
 */
package com.velterel.mizucall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import config.AppConstants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.AppCore;
import app.ui.ImageCaptureClickListener;
import app.ui.WorkerThread;

public class NewUserSignup extends MyBaseActivity{
	/**
	 * Set in onCreate and cleared in onDestroy only when it still points at the destroyed
	 * activity. The static handler reaches the screen through it to hide the progress bar, show
	 * toasts, start SmsCodeVerify and finish.
	 */
	public static NewUserSignup instance;

	/**
	 * The static values below are filled by createAccount. signupHandler falls back to sipUsername
	 * and sipPassword when the answer carries no credentials. Because they are static, they keep
	 * their last values after the activity is destroyed.
	 */
	public static String  sipUsername = "";
	public static String  sipPassword = "";
	public static String  email = "";
	public static String  displayName = "";
	public static String  firstName = "";
	public static String  lastName = "";
	public static String  phoneNumber = "";
	public static String  addressValue = "";
	public static String  countryValue = "";
	public static String  birthdayValue = "";
	public static String  genderValue = "";
	public static String  forgotQuestionValue = "";
	public static String  forgotAnswerValue = "";
	/**
	 * The fully substituted request URI from the last createAccount call that took the non-XML
	 * branch.
	 */
	public static String signupUri = "";
	/**
	 * onActivityResult reads this for request code 199. If it is still null at that point, the
	 * resulting exception is caught and logged there.
	 */
	public File pictureFile;

	/**
	 * All views are looked up in onCreate. Calling createAccount before that throws on the first
	 * getText, and the exception is caught and logged.
	 */
	public EditText editUsername = null;
	public EditText editPassword = null;
	public EditText editEmail = null;
	public EditText editFullName = null;
	public EditText editFirstName = null;
	public EditText editLastName = null;
	public EditText editPhoneNumber = null;
	public EditText editAddress = null;
	public EditText editCountry = null;
	public EditText editBirthday = null;
	public  EditText editGender = null;
	public EditText editExtra = null;
	public EditText editForgotQuestion = null;
	public EditText editForgotAnswer = null;

	public LinearLayout usernameLabelLayout = null;
	public LinearLayout usernameLayout = null;
	public LinearLayout passwordLabelLayout = null;
	public LinearLayout passwordLayout = null;
	public LinearLayout passwordVerifyLabelLayout = null;
	public LinearLayout passwordVerifyLayout = null;
	/**
	 * The DID label, edit box and spinner are made visible by the "newuserdid" answer.
	 * createAccount checks their visibility to decide whether the phone number comes from them
	 * instead of the phone field.
	 */
	public LinearLayout customDidLabelLayout = null;
	public EditText customDidEdit = null;
	public Spinner customDidSpinner = null;
	public LinearLayout emailLabelLayout = null;
	public LinearLayout emailLayout = null;
	public LinearLayout fullNameLabelLayout = null;
	public LinearLayout fullNameLayout = null;
	public LinearLayout firstNameLabelLayout = null;
	public LinearLayout firstNameLayout = null;
	public LinearLayout lastNameLabelLayout = null;
	public LinearLayout lastNameLayout = null;
	public LinearLayout phoneLabelLayout = null;
	public LinearLayout phoneLayout = null;
	public LinearLayout addressLabelLayout = null;
	public LinearLayout addressLayout = null;
	public LinearLayout countryLabelLayout = null;
	public LinearLayout countryLayout = null;
	public LinearLayout birthdayLabelLayout = null;
	public LinearLayout birthdayLayout = null;
	public LinearLayout genderLabelLayout = null;
	public LinearLayout genderLayout = null;
	public LinearLayout extraLabelLayout = null;
	public LinearLayout extraLayout = null;
	public LinearLayout forgotQuestionLabelLayout = null;
	public LinearLayout forgotQuestionLayout = null;
	public LinearLayout forgotAnswerLabelLayout = null;
	public LinearLayout forgotAnswerLayout = null;
	public RelativeLayout progressLayout = null;
	public LinearLayout privacyPolicyLayout = null;
	public CheckBox privacyPolicyCheck = null;
	/**
	 * Parallel lists filled from the country-list answer. Index 0 holds an empty entry in both
	 * lists, so a name at index i has its code at the same index.
	 */
	public ArrayList countryNames = null;
	public ArrayList countryCodes = null;
	/**
	 * Each entry is a six-item list in fixed order: name, displayName, type, value, mandatory,
	 * validation. The list is reset at the start of each form-fields answer.
	 */
	public static  ArrayList formFields;

	/**
	 * Reads the "new_user_reg_uri" setting, URL-decodes it and trims it. Decoding also turns '+'
	 * into a space, so "a%3Db+c" becomes "a=b c". Any throwable, for example from a malformed
	 * percent escape, is logged and yields "".
	 */
	public static String getNewUserUri(){
		String ret = "";
		try{
			String val = AppCore.getInstance().getSetting("new_user_reg_uri", false);
			ret = URLDecoder.decode(val, "UTF-8").trim();
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup GetUriNU", e);
		}
		return ret;
	}

	/**
	 * Uses the same decode-and-trim path as getNewUserUri, but on a local value instead of a
	 * setting. Errors are logged and give an empty result.
	 */
	public static String getSecondNewUserUri(){
		String ret = "";
		try{
			String val = "";
			ret = URLDecoder.decode(val, "UTF-8").trim();
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup GetUriSecondNU", e);
		}
		return ret;
	}

	/**
	 * Replaces every occurrence of the current sipPassword with "****" before text is logged. For
	 * example, "u=bob&p=x1y2" with sipPassword "x1y2" becomes "u=bob&p=****". The empty-password
	 * guard is needed because replacing "" would insert "****" between every character.
	 */
	private static String hidePassword(String s){
		if(s == null || sipPassword == null || sipPassword.length() < 1) return s;
		return s.replace(sipPassword, "****");
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that loads this class,
	 * so messages sent from HttpRequestThread are handled on that thread and can touch views
	 * there.
	 */
	public static  Handler signupHandler = new Handler(){
		@Override
		public final void handleMessage(Message msg){
			String res = "";
			String smsverify_userid  = "";
			try{
				Bundle b = msg.getData();
				if(instance != null){
					// Hidden before any other check so the spinner stops on every outcome,
					// including a null bundle.
					if(instance.progressLayout != null) instance.progressLayout.setVisibility(View.GONE);
				}
				if(b == null){
					AppCore.getInstance().log(3, "ERROR, newusersignup threadHandler Bundle is NULL");
					return;
				}
				String action = b.getString("action");
				// HttpRequestThread's exception path only puts "result" and "action", so res
				// becomes "" here and the empty-answer failure branch below reports it.
				res = b.getString("smsverify_answer");
				if(res == null) res = "";
				// Double quotes are removed so that key lookups such as "message:" also match
				// JSON-style text: "message":"Done" becomes message:Done.
				res = res.replace("\"", "");
				String mess = "";
				String lowerRes = res.toLowerCase();
				String uriNewUser = NewUserSignup.getNewUserUri();
				// Lower-cased so the configured error marker matches the answer regardless of
				// case.
				String errorString = AppCore.getUriParam(uriNewUser, "ERRORSTRING");
				if(errorString == null) errorString = "";
				errorString = errorString.toLowerCase();
				// The message shown to the user is the "message:" value, else the "msg:" value,
				// else the whole answer.
				mess = AppCore.extractValue(res, "message:");
				if(mess == null || mess.length() < 1) mess = AppCore.extractValue(res, "msg:");
				if(mess == null || mess.trim().length() < 1) mess = res;
				// Counts as failure when the answer is empty or contains "error" or the configured
				// error string (when one is set) in any case. The screen stays open so the user can
				// correct the form.
				if(res.length() < 1 ||  lowerRes.indexOf("error") >= 0  ||  (errorString.length() > 0 && lowerRes.indexOf(errorString) >= 0)){
					AppCore.getInstance().log(2, "ERROR, New user creation failed: " + res);
					AppCore.getInstance().log(1, "ERROR," + mess);
					instance.showToast(mess);
					return;
				}
				// When SUCCESSSTRING is configured, an answer without it (in any case) counts as a
				// failure even though it contains no error text. When it is empty, any answer that
				// passed the error check goes on.
				String successString = AppCore.getUriParam(uriNewUser, "SUCCESSSTRING");
				if(successString == null) successString = "";
				successString = successString.toLowerCase();
				if(successString.length() > 0){
					if(lowerRes.indexOf(successString) < 0){
						AppCore.getInstance().log(1, "ERROR," + mess);
						AppCore.getInstance().log(2, "ERROR, New user creation failed, does not contain SUCCESSSTRING" + res);
						instance.showToast(mess);
						return;
					}
					else{
						AppCore.getInstance().log(1, "EVENT," + mess);
						AppCore.getInstance().log(2, "EVENT, New user creation SUCCEDED" + res);
					}
				}
				// Filled by the thread from the answer's "smsverify:" value. Only the exact text
				// "true" starts SMS verification below.
				String  startSmsVerifyS = b.getString("start_smsverify");
				// The "user_id:" value, else the "userid:" value, is stored as "userid". It can be
				// overwritten a few lines later by the USERID_BEGIN/END extraction.
				smsverify_userid = AppCore.extractValue(res, "user_id:");
				if(smsverify_userid == null || smsverify_userid.length() < 1) smsverify_userid = AppCore.extractValue(res, "userid:");
				if(smsverify_userid !=null && smsverify_userid.length() > 0){
					AppCore.getInstance().setSetting("userid", smsverify_userid);
				}
				// Each BEGIN/END pair marks text in the answer. The value is the text between the
				// end of the first begin marker and the first end marker. For example, with "<u>"
				// and "</u>" on "x<u>42</u>", the begin marker is at 1, so the value starts at 4,
				// the end marker is at 6, and the value is "42".
				String newUserUserId_begin = AppCore.getUriParam(uriNewUser, "USERID_BEGIN");
				String newUserUserId_end = AppCore.getUriParam(uriNewUser, "USERID_END");
				String newUserSipUser_begin = AppCore.getUriParam(uriNewUser, "USERNAME_BEGIN");
				String newUserSipUser_end = AppCore.getUriParam(uriNewUser, "USERNAME_END");
				String newUserPass_begin = AppCore.getUriParam(uriNewUser, "PASSWORD_BEGIN");
				String newUserPass_end = AppCore.getUriParam(uriNewUser, "PASSWORD_END");
				String newUserCallerId_begin = AppCore.getUriParam(uriNewUser, "CALLERID_BEGIN");
				String newUserCallerId_end = AppCore.getUriParam(uriNewUser, "CALLERID_END");
				String newUserName_begin = AppCore.getUriParam(uriNewUser, "NAME_BEGIN");
				String newUserName_end = AppCore.getUriParam(uriNewUser, "NAME_END");
				String newUserMail_begin = AppCore.getUriParam(uriNewUser, "EMAIL_BEGIN");
				String newUserMail_end = AppCore.getUriParam(uriNewUser, "EMAIL_END");

				String nMail = "";
				String nName = "";
				if(newUserMail_begin.length() > 0 && newUserMail_end.length() > 0){
					// The end marker is searched from the start of the answer, so it must first
					// occur after the begin marker. Otherwise substring throws and the outer catch
					// ends the handler before later values are saved.
					if((res.indexOf(newUserMail_begin) >= 0) && (res.indexOf(newUserMail_end) > 0)){
						nMail = res.substring(res.indexOf(newUserMail_begin) +  newUserMail_begin.length(), res.indexOf(newUserMail_end));
						AppCore.getInstance().setSetting("email", nMail);
						AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW email saved: " + nMail);
					}
				}
				if(newUserName_begin.length() > 0 && newUserName_end.length() > 0){
					if((res.indexOf(newUserName_begin) >= 0) && (res.indexOf(newUserName_end) > 0)){
						nName = res.substring(res.indexOf(newUserName_begin) +  newUserName_begin.length(), res.indexOf(newUserName_end));
						AppCore.getInstance().setSetting("name", nName);
						AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW name saved: " + nName);
					}
				}
				// The caller ID found between these markers is stored under the "username"
				// setting, which is separate from "sipusername".
				if(newUserCallerId_begin.length() > 0 && newUserCallerId_end.length() > 0){
					if((res.indexOf(newUserCallerId_begin) >= 0) && (res.indexOf(newUserCallerId_end) > 0)){
						String tmpCallerId = res.substring(res.indexOf(newUserCallerId_begin) +  newUserCallerId_begin.length(), res.indexOf(newUserCallerId_end));
						AppCore.getInstance().setSetting("username", tmpCallerId);
						AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW callerid saved: " + tmpCallerId);
					}
				}
				if(newUserUserId_begin.length() > 0 && newUserUserId_end.length() > 0){
					if((res.indexOf(newUserUserId_begin) >= 0) && (res.indexOf(newUserUserId_end) > 0)){
						String tmpUserID = res.substring(res.indexOf(newUserUserId_begin) +  newUserUserId_begin.length(), res.indexOf(newUserUserId_end));
						AppCore.getInstance().setSetting("userid", tmpUserID);
						AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW userid saved: " + tmpUserID);
					}
				}

				// Marker extraction is tried first. The key lookups below run only when it yields
				// nothing.
				String tmpSipUser = "";
				if(newUserSipUser_begin.length() > 0 && newUserSipUser_end.length() > 0
						&& (res.indexOf(newUserSipUser_begin) >= 0) && (res.indexOf(newUserSipUser_end) > 0)){
					tmpSipUser = res.substring(res.indexOf(newUserSipUser_begin) +  newUserSipUser_begin.length(), res.indexOf(newUserSipUser_end));
				}

				String tmpSipPassword = "";
				if(newUserPass_begin.length() > 0 && newUserPass_end.length() > 0
						&& (res.indexOf(newUserPass_begin) >= 0) && (res.indexOf(newUserPass_end) > 0)){
					tmpSipPassword = res.substring(res.indexOf(newUserPass_begin) +  newUserPass_begin.length(), res.indexOf(newUserPass_end));
				}

				// fall back to key/value pairs in the answer
				if(tmpSipUser == null || tmpSipUser.length() < 1){
					tmpSipUser = AppCore.extractValue(res, "sip_username");
					if(tmpSipUser == null || tmpSipUser.length() < 1) tmpSipUser = AppCore.extractValue(res, "sipusername");
					if(tmpSipUser == null || tmpSipUser.length() < 1) tmpSipUser = AppCore.extractValue(res, "username");
					if(tmpSipUser == null) tmpSipUser = "";
				}
				if(tmpSipPassword == null || tmpSipPassword.length() < 1){
					tmpSipPassword = AppCore.extractValue(res, "sip_password");
					if(tmpSipPassword == null || tmpSipPassword.length() < 1) tmpSipPassword = AppCore.extractValue(res, "sippassword");
					if(tmpSipPassword == null || tmpSipPassword.length() < 1) tmpSipPassword = AppCore.extractValue(res, "password");
					if(tmpSipPassword == null) tmpSipPassword = "";
				}

				// Credentials are written to settings only when SMS verification is not starting.
				// In the verification case they are handed to SmsCodeVerify through the intent
				// instead.
				if(startSmsVerifyS == null  || !startSmsVerifyS.equals("true")){
					AppCore.getInstance().setSetting("sipusername", tmpSipUser);
					AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW username saved: " + tmpSipUser);
				}

				if(startSmsVerifyS == null  || !startSmsVerifyS.equals("true")){
					AppCore.getInstance().setSetting("password", tmpSipPassword);
					AppCore.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW password saved");
				}

				// The typed values fill in for the intent only; the settings were already written
				// above.
				if(tmpSipUser.length() < 1) tmpSipUser = NewUserSignup.sipUsername;
				if(tmpSipPassword.length() < 1) tmpSipPassword = NewUserSignup.sipPassword;
				if(startSmsVerifyS != null  && startSmsVerifyS.equals("true")){
					// SmsCodeVerify receives the credentials, the raw answer and the user id
					// extracted above.
					Intent intent = new Intent(instance, SmsCodeVerify.class);
					intent.putExtra("username", tmpSipUser);
					intent.putExtra("password", tmpSipPassword);
					intent.putExtra("smsverify_answer", res);
					intent.putExtra("smsverify_userid", smsverify_userid);
					instance.startActivity(intent);
				}
				else if(mess.length()  > 0  &&  instance != null){
					AppCore.getInstance().log(2, "EVENT, newusersignup threadHandler display status message: " + mess);
					instance.showToast(mess);
				}
				// createAccount tags its request "finishactivity", so a successful signup closes
				// this screen. The failure branches return earlier and leave the form open for
				// correction.
				if(action != null  &&  action.equals("finishactivity")){
					instance.finish();
				}

			}
			catch(Throwable e) {
				AppCore.getInstance().logException(2, "newusersignup threadHandler", e);
			}

		}
	};

	/**
	 * Dispatches on the action tag; a tag not listed here does nothing. Every parse error,
	 * including a missing JSON key, is caught by the outer catch and logged.
	 */
	public final void httpResponseHandler(String response, String action){
		String result = response;
		try{
			// A non-empty "error" value shows a toast and keeps the screen open. Otherwise
			// data.Login and data.Password are saved, and the screen finishes even when that
			// parsing fails.
			if(action.equals("newuser_dynamic")){
				String password = "";
				String error = AppCore.getInstance().getJsonString(response, "error");
				if(error.length() > 0){
					showToast(error);
					return;
				}
				int pbxType = AppConstants.PBX_TYPE;
				try{
					JSONObject data = new JSONObject(response).getJSONObject("data");
					String login = data.getString("Login");
					String pass = data.getString("Password");
					if(login == null) login = "";
					if(pass != null) password = pass;
					AppCore.getInstance().setSetting("sipusername", login);
					AppCore.getInstance().setSetting("password", password);
					// The account counts as created only when both login and password are
					// non-empty.
					if(login.length() > 0 && password.length() > 0) Settings.accountCreated = true;
				}catch(Throwable e){
					AppCore.getInstance().logException(2, "newusersignup HttpResponseHandler newuser_dynamic parse response", e);
				}
				finish();
			}
			else if(action.equals("get_new_user_countrylist")){
				// This text in the response marks a transport failure rather than a server answer.
				if(response.indexOf("HttpRequest exception") >= 0){
					showToast("Can't load country list.");
					return;
				}
				// Only PBX type 50 parses the country list; other types leave the lists untouched.
				if(AppConstants.PBX_TYPE == 50){
					JSONObject json = new JSONObject(response);
					JSONArray data = json.getJSONArray("data");
					String error = json.getString("error");
					if(error != null && error.length() > 0){
						AppCore.getInstance().log(3, "ERROR, newusersignup get countrylist httpresponsehandler rec error: " + error);
						showToast(error);
						return;
					}
					if(data == null || data.length() < 1){
						AppCore.getInstance().log(3, "ERROR, newusersignup get countrylist httpresponsehandler data is NULL");
						showToast("Can't load country list.");
						return;
					}
					// Entries lacking either "n" or "c" are skipped. For example,
					// [{"n":"X","c":"1"},{"n":"Y"}] gives names ["","X"] and codes ["","1"].
					countryNames = new ArrayList();
					countryCodes = new ArrayList();
					countryNames.add("");
					countryCodes.add("");
					for(int i=0; i<data.length(); i++){
						JSONObject country = data.getJSONObject(i);
						if(country != null && country.length() >= 1 && country.has("n") && country.has("c")){
							String name = country.getString("n");
							String code = country.getString("c");
							if(name == null) name = "";
							countryNames.add(name);
							countryCodes.add(code);
						}
					}
				}
			}
			else if(action.equals("get_new_user_form_fields")){
				// Reset before any check, so a failed load leaves an empty list rather than the
				// previous form.
				formFields = new ArrayList();
				if(response.indexOf("HttpRequest exception") >= 0){
					showToast("Can't load fileds. Please try again later.");
					return;
				}
				if(AppConstants.PBX_TYPE == 50){
					JSONObject json = new JSONObject(response);
					JSONObject data = json.getJSONObject("data");
					String error = json.getString("error");
					if(error != null && error.length() > 0){
						AppCore.getInstance().log(3, "ERROR, newusersignup httpresponsehandler rec error: " + error);
						showToast(error);
						return;
					}
					if(data == null){
						AppCore.getInstance().log(3, "ERROR, newusersignup httpresponsehandler data is NULL");
						showToast("Can't load form.");
						return;
					}
					JSONArray fields = data.getJSONArray("fields");
					if(fields == null || fields.length() < 1) return;
					// A field is kept only when all six keys are present. The null checks below
					// turn any remaining null into "" before storing.
					for(int i=0; i<fields.length(); i++){
						JSONObject field = fields.getJSONObject(i);
						if(field != null && field.length() >= 1 && field.has("name")
								&& field.has("displayName") && field.has("type") && field.has("value")
								&& field.has("mandatory") && field.has("validation")){
							String name = field.getString("name");
							String fieldDisplayName = field.getString("displayName");
							String type = field.getString("type");
							String defValue = field.getString("value");
							String mandatory = field.getString("mandatory");
							String validation = field.getString("validation");
							AppCore.getInstance().log(2, "name: " + name);
							AppCore.getInstance().log(2, "displayName: " + fieldDisplayName);
							AppCore.getInstance().log(2, "type: " + type);
							AppCore.getInstance().log(2, "defvalue: " + defValue);
							AppCore.getInstance().log(2, "mandatory: " + mandatory);
							AppCore.getInstance().log(2, "validation: " + validation);
							AppCore.getInstance().log(2, "----------------------------------");
							if(name == null) name = "";
							if(fieldDisplayName == null) fieldDisplayName = "";
							if(type == null) type = "";
							if(defValue == null) defValue = "";
							if(mandatory == null) mandatory = "";
							if(validation == null) validation = "";
							ArrayList fieldList = new ArrayList();
							fieldList.add(0, name);
							fieldList.add(1, fieldDisplayName);
							fieldList.add(2, type);
							fieldList.add(3, defValue);
							fieldList.add(4, mandatory);
							fieldList.add(5, validation);
							formFields.add(fieldList);
						}
					}
				}
			}
			else if(action.equals("newuserdid")){
				// The label is shown for every answer. The values appear only on success, which
				// needs a non-empty answer with no "error" in any case that contains both "OK" and
				// "phonenumber" with that exact casing.
				customDidLabelLayout.setVisibility(View.VISIBLE);
				String lower = response.toLowerCase();
				if(response.length() >= 1 && lower.indexOf("error") < 0 && response.indexOf("OK") >= 0
						&& response.indexOf("phonenumber") >= 0){
					// The 11 characters of "phonenumber" are skipped. For example, "OK phonenumber
					// is 123,456" has pos 3 and continues at 14, giving " is 123,456". Removing
					// "is" and trimming leaves "123,456", which goes to the spinner because it
					// contains a comma.
					int pos = response.indexOf("phonenumber");
					if(pos > 0){
						pos += 11;
						result = response.substring(pos);
					}
					String numbers = result.replace("is", "").trim();
					if(numbers.indexOf(",") < 0){
						customDidEdit.setVisibility(View.VISIBLE);
						customDidEdit.setText(numbers);
					}
					else{
						customDidSpinner.setVisibility(View.VISIBLE);
						// split drops trailing empty strings, so an answer made only of commas
						// gives an empty list and the error branch. Blank entries in between are
						// removed, and i-- keeps the element that slides into the removed slot
						// from being skipped. For example, "1,,2" gives ["1","2"].
						ArrayList<String> didList = new ArrayList<>(Arrays.asList(numbers.split(",")));
						if(didList.size() > 0){
							for(int i=0; i<didList.size(); i++){
								if(didList.get(i) == null || didList.get(i).trim().length() < 1){
									didList.remove(i);
									i--;
								}
							}
							ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, didList);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							customDidSpinner.setAdapter(adapter);
						}
						else{
							AppCore.getInstance().log(2, "ERROR, Cannot create DID number list");
							showToast("ERROR, Cannot create DID number list");
						}
					}
				}
				else{
					AppCore.getInstance().log(1, "ERROR,newusersignup HttpResponseHandler: " + response);
					showToast(response);
				}
			}
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup HttpResponseHandler", e);
		}
	}

	/**
	 * The isFinishing check avoids a second finish when one is already in progress.
	 */
	public final void closeNewUser(){
		try{
			if(!this.isFinishing()) this.finish();
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup CloseNewUser", e);
		}
	}

	@Override
	public final void onDestroy() {
		try{
			super.onDestroy();
			// The instance is cleared only when it is this activity, so a newer instance created
			// before this one was destroyed keeps its reference.
			if(this == instance) instance = null;
			if(this.progressLayout != null) this.progressLayout.setVisibility(View.GONE);
			// signupVisible is set true in onCreate, onRestart and onResume, and false in
			// onPause, onStop and onDestroy.
			PhoneService.signupVisible = false;
			AppCore.getInstance().log(5, "EVENT, newusersignup destroyed");
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup onDestroy", e);
		}
	}

	@Override
	public final void onStop() {
		try{
			super.onStop();
			PhoneService.signupVisible = false;
			AppCore.getInstance().log(5, "EVENT, newusersignup stopped");
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup onStop", e);
		}
	}

	@Override
	public final void onRestart(){
		try{
			super.onRestart();
			PhoneService.signupVisible = true;
			AppCore.getInstance().log(5, "EVENT, newusersignup restarted");
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup onRestart", e);
		}
	}

	@Override
	public final void onResume(){
		try{
			super.onResume();
			// Records the resume time, separate from lastActivityTime, which onUserInteraction
			// updates.
			PhoneService.lastUserActivityTime =  SystemClock.elapsedRealtime();
			PhoneService.signupVisible = true;
			AppCore.getInstance().log(5, "EVENT, newusersignup resumed");
			// For PBX type 53 the account-type dialog is shown on each resume, including after
			// returning from another screen.
			if(AppConstants.PBX_TYPE == 53){
				showAccountTypeDialog();
			}
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup onResume", e);
		}
	}

	@Override
	public final void onUserInteraction(){
		try{
			// Called for each touch, key or trackball event, so lastActivityTime tracks the latest
			// input on this screen.
			PhoneService.lastActivityTime = SystemClock.elapsedRealtime();
		}catch(Throwable e){
			AppCore.getInstance().logException(3, "newusersignup onUserInteraction", e);
		}
	}

	/**
	 * Builds the account-type dialog from a custom layout with two styled buttons. Both buttons
	 * cancel the dialog and send a "newuserdid" request; the standard button puts 1 where the
	 * premium button puts 3 in place of "COUNT".
	 */
	public final void showAccountTypeDialog(){
		try{
			String title = getResources().getString(R.string.choose_account_type_title);
			AlertDialog.Builder builder = new AlertDialog.Builder(NewUserSignup.this);
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View customView=layoutInflater.inflate(R.layout.adialog_account_type,findViewById(R.id.root_layout));
			Button mButtonStandard = customView.findViewById(R.id.btn_standard);
			AppCore.getInstance().styleButton(NewUserSignup.this,  mButtonStandard, 0);
			Button mButtonPremium = customView.findViewById(R.id.btn_premium);
			AppCore.getInstance().styleButton(NewUserSignup.this,  mButtonPremium, 0);
			mButtonStandard.setText(R.string.btn_account_type_standard);
			mButtonPremium.setText(R.string.btn_account_type_premium);
			builder.setView(customView);
			AlertDialog dialog = builder.create();
			dialog.setTitle(title);
			dialog.setIcon(R.drawable.dropdown);
			dialog.show();
			// Touches outside the dialog do not dismiss it, so the user has to pick one of the
			// buttons.
			dialog.setCanceledOnTouchOutside(false);
			// Listeners are attached after show, and each receives the same dialog so it can
			// cancel it.
			mButtonStandard.setOnClickListener(new AccountTypeStandardListener(dialog));
			mButtonPremium.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
					AppCore.getInstance().log(5, "EVENT, newusersignup ChooseAccountType premium onclick");
					String uri = "";
					uri = uri.replace("COUNT", "3");
					AppCore.getInstance().sendRequest(uri, "", "", "", "", "newuserdid");
				}
			});
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup ChooseAccountType", e);
		}
	}


	/**
	 * uri and action must be set before start(). run() sends one GET or POST and posts the answer
	 * to signupHandler together with the action tag and the "smsverify:" value.
	 */
	public final class HttpRequestThread extends Thread{
		public String uri = "";
		public String action = "";

		@Override
		public final void run() {
			URL url = null;
			HttpURLConnection connection = null;
			HttpsURLConnection connectionSecure = null;
			// The uri must be non-null. HTTPS is chosen when "https:" appears anywhere in it,
			// ignoring case.
			String lowerUri = uri.toLowerCase();
			boolean secure = (lowerUri.indexOf("https:") >= 0);
			DataOutputStream writer = null;
			BufferedReader reader = null;
			// step and stepSecure record how far the request got, and the catch blocks include
			// them in the logged message.
			int step = 100;
			if(secure){
				int stepSecure = 2;
				setName("CreateUserHttps");
				AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: " + action + ") secure https: " + hidePassword(uri));
				try{
					// Initialising with null key and trust managers uses the platform defaults.
					// Setting the default socket factory changes it for every later
					// HttpsURLConnection in the process, not only for this request.
					SSLContext ctx = SSLContext.getInstance("TLS");
					ctx.init(null, null, new SecureRandom());
					HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
				}
				catch (Throwable e) {
					AppCore.getInstance().logException(2, "newuser TrustEveryone", e);
				}
				try{
					// A POSTDATA value longer than 2 characters switches to POST and sends the
					// request to the URI with its query string cut off. Shorter or missing values
					// mean GET on the full URI.
					String postData = AppCore.getUriParam(uri, "POSTDATA");
					if(postData != null && postData.length() > 2){
						String postUri = uri;
						if(uri.indexOf("?") > 0) postUri = postUri.substring(0, postUri.indexOf("?"));
						AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest secure POST URI: " + hidePassword(postUri));
						url = new URL(postUri);
					}
					else{
						AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest secure GET URI: " + hidePassword(uri));
						url = new URL(uri);
					}
					stepSecure = 3;
					connectionSecure = (HttpsURLConnection)url.openConnection();
					stepSecure = 4;
					String contentType = AppCore.getUriParam(uri, "CONTENTTYPE");
					if(contentType != null && contentType.length() > 0){
						connectionSecure.setRequestProperty("Content-Type", contentType);
					}
					// The body is written before connect(). getOutputStream opens the connection
					// itself, so the request is sent with whatever headers were set up to this
					// point.
					if(postData != null && postData.length() > 2){
						connectionSecure.setRequestMethod("POST");
						connectionSecure.setDoOutput(true);
						byte[] outputBytes = postData.getBytes("UTF-8");
						stepSecure = 10;
						OutputStream os = connectionSecure.getOutputStream();
						stepSecure = 11;
						AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest secure set method POST with data: " + hidePassword(postData));
						if(os == null){
							stepSecure = 12;
							AppCore.getInstance().log(2, "ERROR,newusersignup HttpRequest secure add POST data OutputStream is NULL");
						}
						else{
							stepSecure = 14;
							writer = null;
							try{
								writer = new DataOutputStream (os);
								stepSecure = 15;
								writer.write(outputBytes);
							}
							catch(Throwable e){
								AppCore.getInstance().logException(2, "newusersignup HttpRequest secure prepare POST data", e);
							}
						}
						stepSecure = 17;
						if(writer != null){
							writer.flush();
							writer.close();
						}
						if(os != null) os.close();
					}
					else{
						stepSecure = 21;
						connectionSecure.setRequestMethod("GET");
						AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest secure set method GET");
					}
					stepSecure = 22;
					connectionSecure.setConnectTimeout(12000);
					stepSecure = 23;
					connectionSecure.setReadTimeout(25000);
					stepSecure = 31;
					connectionSecure.connect();
					stepSecure = 32;
					// getInputStream throws an IOException for HTTP error statuses, which sends
					// the request into the catch below and produces the exception message instead
					// of the server's error body.
					reader = new BufferedReader(new InputStreamReader(connectionSecure.getInputStream()));
					stepSecure = 33;
					StringBuffer buff = new StringBuffer("");
					String line;
					String NL = System.getProperty("line.separator");
					int read = 0;
					stepSecure = 34;
					// Empty lines are dropped and every kept line gets the platform line separator
					// appended. Reading stops after 1,000,000 lines.
					while ((line = reader.readLine()) != null){
						read ++;
						stepSecure = 35;
						if(read > 1000000){
							stepSecure = 36;
							AppCore.getInstance().log(5, "EVENT, newusersignup HttpRequest secure max read exceeded");
							break;
						}
						stepSecure = 35;
						if(line != null && line.length() > 0){
							buff.append(line + NL);
						}
					}
					stepSecure = 40;
					if(reader != null) reader.close();
					if(connectionSecure != null) connectionSecure.disconnect();
					stepSecure = 41;
					// The latest answer is also stored in the shared Settings.httpAnswer for other
					// readers.
					synchronized(Settings.httpAnswer){
						Settings.httpAnswer = buff.toString();
					}
					AppCore.getInstance().log(4,  "EVENT, newusersignup HttpRequest secure answer: " + hidePassword(buff.toString()));
					stepSecure = 42;
					Message msg = new Message();
					Bundle b = new Bundle();
					msg.what = 0;
					b.putString("action",  action);
					b.putString("result",  buff.toString());
					stepSecure = 43;
					// The handler reads the answer from "smsverify_answer"; "result" holds the
					// same text here.
					b.putString("smsverify_answer",  buff.toString());
					b.putString("start_smsverify",  AppCore.extractValue(buff.toString(), "smsverify:"));
					stepSecure = 45;
					msg.setData(b);
					stepSecure = 46;
					NewUserSignup.signupHandler.sendMessage(msg);
					return;
				}
				catch(Throwable e){
					AppCore.getInstance().logException(3, "newusersignup HttpRequest secure (" + stepSecure + ") " + hidePassword(uri), e);
					try{
						Message msg = new Message();
						Bundle b = new Bundle();
						msg.what = 0;
						b.putString("result",  "ERROR, newuser CreateUserHttps exception");
						b.putString("action",  action);
						msg.setData(b);
						NewUserSignup.signupHandler.sendMessage(msg);
					}
					catch(Throwable t){
					}
				}
			}
			else{
				try{
					setName("CreateUserHttp");
					step = 102;
					String postData = AppCore.getUriParam(uri, "POSTDATA");
					if(postData != null && postData.length() > 2){
						String postUri = uri;
						if(uri.indexOf("?") > 0) postUri = postUri.substring(0, postUri.indexOf("?"));
						AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: " + action + ") POST URI: " + hidePassword(postUri));
						url = new URL(postUri);
					}
					else{
						AppCore.getInstance().log(2,  "EVENT, newusersignup HttpRequest (action: " + action + ") GET URI: " + hidePassword(uri));
						url = new URL(uri);
					}
					step = 103;
					connection = (HttpURLConnection)url.openConnection();
					step = 104;
					String contentType = AppCore.getUriParam(uri, "CONTENTTYPE");
					if(contentType != null && contentType.length() > 0){
						step = 105;
						connection.setRequestProperty("Content-Type", contentType);
					}
					// The plain path sets timeouts, disables caches, disallows user interaction
					// and follows redirects before any request data is written.
					step = 106;
					connection.setConnectTimeout(12000);
					connection.setReadTimeout(25000);
					step = 107;
					connection.setDefaultUseCaches(false);
						connection.setUseCaches (false);
					step = 110;
					connection.setAllowUserInteraction(false);
					step = 111;
					connection.setInstanceFollowRedirects(true);
					step = 112;
					// Output is enabled only for POST; setting it on a GET would make
					// HttpURLConnection send the request as POST.
					connection.setDoOutput(postData != null && postData.length() > 2);
					connection.setDoInput(true);
					step = 113;
					if(postData != null && postData.length() > 2){
						step = 114;
						connection.setRequestMethod("POST");
						byte[] outputBytes = postData.getBytes("UTF-8");
						step = 115;
						OutputStream os = connection.getOutputStream();
						step = 116;
						AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest set method POST with data: " + hidePassword(postData));
						if(os == null){
							step = 117;
							AppCore.getInstance().log(2,  "ERROR,newusersignup HttpPostRequest add data OutputStream is NULL");
						}
						else{
							writer = null;
							try{
								writer = new DataOutputStream (os);
								writer.write(outputBytes);
							}
							catch(Throwable e){
								step = 121;
								AppCore.getInstance().logException(2, "newusersignup HttpPostRequest prepare data", e);
							}
						}
						step = 122;
						if(writer != null){
							writer.flush();
							writer.close();
						}
						if(os != null) os.close();
					}
					else{
						step = 124;
						connection.setRequestMethod("GET");
						AppCore.getInstance().log(2,  "EVENT,newusersignup HttpRequest set method GET");
					}
					step = 125;
					// getResponseCode sends the request and reads the status, so the connect()
					// that follows does nothing more on an already connected connection.
					connection.getResponseCode();
					step = 126;
					connection.connect();
					step = 131;
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					step = 134;
					StringBuffer buff = new StringBuffer("");
					String line;
					String NL = System.getProperty("line.separator");
					int read = 0;
					step = 135;
					while ((line = reader.readLine()) != null){
						read ++;
						if(read > 1000000){
							step = 136;
							AppCore.getInstance().log(5, "EVENT, newusersignup HttpRequest max read exceeded");
							break;
						}
						if(line != null && line.length() > 0){
							buff.append(line + NL);
						}
					}
					// Closed and nulled here because the success path returns before the shared
					// cleanup below.
					if(reader != null){
						try{
							reader.close();
							reader = null;
						}
						catch (Throwable e){
						}
					}
					step = 138;
					if(connection != null){
						try{
							connection.disconnect();
							connection = null;
						}
						catch (Throwable e){
						}
					}
					synchronized(Settings.httpAnswer){
						Settings.httpAnswer = buff.toString();
					}
					step = 139;
					AppCore.getInstance().log(4,  "EVENT, newusersignup HttpRequest answer: " + hidePassword(buff.toString()));
					step = 140;
					Message msg = new Message();
					Bundle b = new Bundle();
					msg.what = 0;
					b.putString("action",  action);
					step = 141;
					b.putString("smsverify_answer",  buff.toString());
					b.putString("start_smsverify",  AppCore.extractValue(buff.toString(), "smsverify:"));
					step = 143;
					msg.setData(b);
					NewUserSignup.signupHandler.sendMessage(msg);
					return;
				}
				catch(Throwable e){
					AppCore.getInstance().logException(2, "newusersignup CreateUser HTTP request (" + step + ") " + hidePassword(uri), e);
					try{
						Message msg = new Message();
						Bundle b = new Bundle();
						msg.what = 0;
						b.putString("result",  "ERROR, newusersignup CreateUserHttp exception");
						b.putString("action",  action);
						msg.setData(b);
						NewUserSignup.signupHandler.sendMessage(msg);
					}
					catch(Throwable t){
					}
				}
			}
			// Reached only after an exception, since both success paths return. It closes whatever
			// the failed attempt left open and ignores errors from closing.
			if(connection != null){
				try{
					connection.disconnect();
				}
				catch (Throwable e){
				}
			}
			if(connectionSecure != null){
				try{
					connectionSecure.disconnect();
				}
				catch (Throwable e){
				}
			}
			try{
				if(reader != null) reader.close();}
			catch (Throwable e){
			}
		}
	}



	/**
	 * Copies every field, trimmed, into the static values, then validates only the fields whose
	 * layout is visible. The first failing check shows a toast and returns without sending. When
	 * all checks pass, it fills the URI template, saves some values as settings and sends the
	 * request.
	 */
	public final void createAccount(){
		try{
			sipUsername = editUsername.getText().toString().trim();
			sipPassword = editPassword.getText().toString().trim();
			email = editEmail.getText().toString().trim();
			displayName = editFullName.getText().toString().trim();
			firstName = editFirstName.getText().toString().trim();
			lastName = editLastName.getText().toString().trim();
			phoneNumber = editPhoneNumber.getText().toString().trim();
			addressValue = editAddress.getText().toString().trim();
			countryValue = editCountry.getText().toString().trim();
			birthdayValue = editBirthday.getText().toString().trim();
			genderValue = editGender.getText().toString().trim();
			String extraValue = editExtra.getText().toString().trim();
			forgotQuestionValue = editForgotQuestion.getText().toString().trim();
			forgotAnswerValue = editForgotAnswer.getText().toString().trim();
			// A visible DID edit or spinner replaces the phone field's value. If both are visible,
			// the spinner's selection wins because it is read second.
			if(customDidEdit.getVisibility() == View.VISIBLE) phoneNumber = customDidEdit.getText().toString().trim();
			if(customDidSpinner.getVisibility() == View.VISIBLE) phoneNumber  = customDidSpinner.getSelectedItem().toString().trim();
			if(usernameLayout.getVisibility() == View.VISIBLE){
				int usernameLength = 1;
				// The minimum length is 1, or 3 when a long username is required. The pattern
				// below still needs at least 2 characters, so "a" passes the length check with a
				// minimum of 1 but then fails the pattern.
				if(AppCore.getInstance().isLongUsernameRequired()) usernameLength = 3;
				if(sipUsername == null || sipUsername.length() < 1){
					showToast(getResources().getString(R.string.err_msg_4));
					return;
				}
				else if(sipUsername.length() < usernameLength){
					showToast(getResources().getString(R.string.err_msg_9) + " " + Integer.toString(4));
					return;
				}
				else if(!sipUsername.matches("^[A-Za-z0-9*._-]{2,120}$")){
					showToast(getResources().getString(R.string.err_msg_10));
					return;
				}
			}
			if(passwordLayout.getVisibility() == View.VISIBLE){
				if(sipPassword == null || sipPassword.length() < 1){
					showToast(getResources().getString(R.string.err_msg_5));
					return;
				}
				else if(sipPassword.length() < 4){
					showToast(getResources().getString(R.string.err_msg_11) + " " + Integer.toString(4));
					return;
				}
				else if(!sipPassword.matches("^[A-Za-z0-9*._-]{2,120}$")){
					showToast(getResources().getString(R.string.err_msg_12));
					return;
				}
			}
			if(customDidEdit.getVisibility() == View.VISIBLE  || customDidSpinner.getVisibility() == View.VISIBLE){
				// A DID number must be 3 to 25 characters, each a digit or '+'.
				if(phoneNumber == null || phoneNumber.length() < 1 || !phoneNumber.matches("^[0-9+]{3,25}$")){
					showToast(getResources().getString(R.string.err_msg_15));
					return;
				}
			}
			if(emailLayout.getVisibility() == View.VISIBLE){
				if(email == null || email.length() < 1){
					showToast(getResources().getString(R.string.err_msg_6));
					return;
				}
				else if(!email.matches("^[_A-Za-z0-9-]+" +  "(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+" +  "(\\.[A-Za-z0-9]+)*" +  "(\\.[A-Za-z]{2,})$")){
					showToast(getResources().getString(R.string.err_msg_8));
					return;
				}
			}
			if(fullNameLayout.getVisibility() == View.VISIBLE){
				if(displayName == null) displayName = "";
			}
			if(firstNameLayout.getVisibility() == View.VISIBLE){
				if(firstName == null || firstName.length() < 1){
					showToast(getResources().getString(R.string.err_msg_7_1));
					return;
				}
			}
			if(lastNameLayout.getVisibility() == View.VISIBLE){
				if(lastName == null || lastName.length() < 1){
					showToast(getResources().getString(R.string.err_msg_7_2));
					return;
				}
			}
			// When the phone field is visible, a value taken from the DID views is checked again
			// here, with an empty value reported by a different message.
			if(phoneLayout.getVisibility() == View.VISIBLE){
				if(phoneNumber == null || phoneNumber.length() < 1){
					showToast(getResources().getString(R.string.err_msg_150));
					return;
				}
				else if(!phoneNumber.matches("^[0-9+]{3,25}$")){
					showToast(getResources().getString(R.string.err_msg_15));
					return;
				}
			}
			if(addressLayout.getVisibility() == View.VISIBLE){
				if(addressValue != null  && addressValue.length() > 0){
					// The 240-character limit applies to the trimmed input before the character
					// check.
					if(addressValue.length() > 240){
						showToast(getResources().getString(R.string.err_msg_16));
						return;
					}
					// only letters, digits, space and . , ; - are allowed
					boolean isOk = true;
					for(int i=0; i<addressValue.length(); i++){
						if(!Character.isDigit(addressValue.charAt(i))
								&&  !Character.isLetter(addressValue.charAt(i))
								&&  addressValue.charAt(i) != ' '
								&&  addressValue.charAt(i) != '.'
								&&  addressValue.charAt(i) != ','
								&&  addressValue.charAt(i) != ';'
								&&  addressValue.charAt(i) != '-'){
							isOk = false;
							break;
						}
					}
					if(isOk == false){
						showToast(getResources().getString(R.string.err_msg_16));
						return;
					}
					// Pieces come from splitting on single spaces and are joined with one space
					// again; URLEncoder below encodes the spaces.
					String[] addressParts = addressValue.split(" ");
					for(int i=0; i<addressParts.length; i++) addressParts[i]  = addressParts[i].trim();
					// The trimmed, non-empty address always yields at least one piece. Splitting
					// on a single space keeps an empty piece between consecutive spaces, so "a  b"
					// becomes ["a","","b"] and is joined back as "a  b".
					addressValue = addressParts[0];
					for(int i=1; i<addressParts.length; i++){
						addressValue = addressValue + " " + addressParts[i].trim();
					}
				}
				else{
					addressValue = "";
				}
			}
			if(countryLayout.getVisibility() == View.VISIBLE){
				if(countryValue == null) countryValue = "";
			}
			if(birthdayLayout.getVisibility() == View.VISIBLE){
				if(birthdayValue == null) birthdayValue = "";
			}
			if(genderLayout.getVisibility() == View.VISIBLE){
				if(genderValue == null) genderValue = "";
			}
			if(extraLayout.getVisibility() == View.VISIBLE){
				if(extraValue == null) extraValue = "";
			}
			if(forgotQuestionLayout.getVisibility() == View.VISIBLE){
				if(forgotQuestionValue == null) forgotQuestionValue = "";
			}
			if(forgotAnswerLayout.getVisibility() == View.VISIBLE){
				if(forgotAnswerValue == null) forgotAnswerValue = "";
			}
			if(privacyPolicyLayout.getVisibility() == View.VISIBLE){
				if(!privacyPolicyCheck.isChecked()){
					showToast(getResources().getString(R.string.err_msg_privacy_policy));
					return;
				}
			}
			// The configured URI is read again here, so a settings change takes effect on the next
			// attempt without reopening the screen.
			String defSignupUri = getNewUserUri();
			int starIndex = defSignupUri.trim().indexOf("*");
			String templateUri = "";
			// a leading '*' is stripped from the configured uri
			if ( starIndex == 0 ){
				templateUri = defSignupUri.substring(1);
			}
			else{
				templateUri = defSignupUri;
			}

			// Only these values (and the display name, first name and last name, in the uri below) are
			// URL-encoded. Username, password and email go in as typed.
			phoneNumber = URLEncoder.encode(phoneNumber);
			addressValue = URLEncoder.encode(addressValue);
			countryValue = URLEncoder.encode(countryValue);
			birthdayValue = URLEncoder.encode(birthdayValue);
			genderValue = URLEncoder.encode(genderValue);
			extraValue = URLEncoder.encode(extraValue);
			forgotQuestionValue = URLEncoder.encode(forgotQuestionValue);
			forgotAnswerValue = URLEncoder.encode(forgotAnswerValue);

			signupUri = templateUri;
			// Bracketed and longer placeholders are replaced before the shorter ones they contain:
			// "[USERNAME]" before "USERNAME", "FORGOTPASSWORD..." before "PASSWORD", "EMAIL" before
			// "MAIL", "FIRSTNAME" and "LASTNAME" before "NAME". Otherwise only part of a placeholder would be replaced. Each replace
			// scans the whole string, so text inserted earlier is also searched by later
			// replacements.
			signupUri = signupUri.replace("[USERNAME]",  sipUsername);
			// Worked example: with template "u=USERNAME&n=NAME&f=FIRSTNAME", username "bob", first
			// name "Ann" and display name "Ann Lee", the steps give "u=bob&n=NAME&f=FIRSTNAME",
			// then "f=Ann", then "n=Ann+Lee". A typed username that contains a later placeholder,
			// such as "PHONEx", has that part replaced again by the phone step.
			signupUri = signupUri.replace("USERNAME",  sipUsername);
			signupUri = signupUri.replace("FORGOTPASSWORDQUESTION",  forgotQuestionValue);
			signupUri = signupUri.replace("FORGOTPASSWORDANSWER",  forgotAnswerValue);
			signupUri = signupUri.replace("[PASSWORD]",  sipPassword);
			signupUri = signupUri.replace("PASSWORD",  sipPassword);
			signupUri = signupUri.replace("[EMAIL]",  email);
			signupUri = signupUri.replace("[MAIL]",  email);
			signupUri = signupUri.replace("EMAIL",  email);
			signupUri = signupUri.replace("MAIL",  email);
			signupUri = signupUri.replace("FIRSTNAME",  URLEncoder.encode(firstName));
			signupUri = signupUri.replace("LASTNAME",  URLEncoder.encode(lastName));
			signupUri = signupUri.replace("[NAME]",  URLEncoder.encode(displayName));
			signupUri = signupUri.replace("NAME",  URLEncoder.encode(displayName));
			signupUri = signupUri.replace("[PHONE]",  phoneNumber);
			signupUri = signupUri.replace("PHONE",  phoneNumber);
			signupUri = signupUri.replace("[ADDRESS]",  addressValue);
			signupUri = signupUri.replace("ADDRESS",  addressValue);
			signupUri = signupUri.replace("COUNTRY",  countryValue);
			signupUri = signupUri.replace("BIRTHDAY",  birthdayValue);
			signupUri = signupUri.replace("GENDER",  genderValue);
			// The device identifier comes from PhoneService's settings, not from the form.
			signupUri = signupUri.replace("DEVICEID",  PhoneService.getSettings().getDeviceId());
			// The key is read from the configured URI, not the star-stripped template. It is
			// replaced last, so its text is matched only after all fixed placeholders are filled.
			String extraFieldKey = AppCore.getUriParam(getNewUserUri(), "EXTRAFIELDKEY");
			if(extraFieldKey != null  &&  extraFieldKey.length() > 0) signupUri = signupUri.replace(extraFieldKey,  extraValue);
			// Saved before the request is sent, so these remain even if signup fails.
			if(email != null && email.length() > 0) AppCore.getInstance().setSetting("email", email);
			if(displayName != null && displayName.length() > 0)AppCore.getInstance().setSetting("displayname", displayName);
			if(sipUsername != null  &&  sipUsername.length() > 0) AppCore.getInstance().setSetting("sipusername", sipUsername);
			if(sipPassword != null  &&  sipPassword.length() > 0) AppCore.getInstance().setSetting("password", sipPassword);
			// PBX type 57 builds an XML-RPC createAccount call with the username and password
			// inserted unencoded, and sends it through AppCore tagged "newuser_sippy". signupUri
			// is not used in this branch, and the progress bar is not shown.
			if(AppConstants.PBX_TYPE == 57){
				String uri = "<?xml version=\"1.0\"?>"
									+"<methodCall>"
									+"<methodName>createAccount</methodName>"
									+"<params><param><value><struct>"
									+"<member><name>username</name><value><string>USERNAME</string></value></member>"
									+"<member><name>web_password</name><value><string>PASSWORD</string></value></member>"
									+"<member><name>authname</name><value><string>USERNAME</string></value></member>"
									+"<member><name>voip_password</name><value><string>PASSWORD</string></value></member>"
									+"<member><name>i_tariff</name><value><int>Nill</int></value></member>"
									+"</struct></value></param></params>"
									+"</methodCall>";
				uri =  AppConstants.SIPPY_API_PREFIX + uri.replace("USERNAME", sipUsername).replace("PASSWORD", sipPassword);
				AppCore.getInstance().log(4, "EVENT, NewUserSignup uri sippy: " + hidePassword(uri));
				AppCore.getInstance().sendRequest(uri, "", "", "", "", "newuser_sippy");
			}
			else{
				// The progress bar stays visible until signupHandler hides it. The
				// "finishactivity" tag makes the handler close the screen on success.
				if(progressLayout != null) progressLayout.setVisibility(View.VISIBLE);
				HttpRequestThread http = new HttpRequestThread();
				http.uri = signupUri;
				http.action = "finishactivity";
				http.start();
				// The settings screen, if open, is refreshed because the username, password, email
				// and display name were just stored.
				if(Settings.instance != null) Settings.instance.showStoredSettings();
				AppCore.getInstance().log(4, "EVENT, NewUserSignup uri: " + hidePassword(signupUri));
			}
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup create", e);
		}
	}


	public final void showToast(String msg){
		try{
			// A long toast centred vertically. Errors from building it are logged instead of
			// thrown.
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup ShowToast", e);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 199 is handled; other codes and cancellations
		// are ignored.
		if (requestCode == 199  &&  resultCode == Activity.RESULT_OK){
			try{
				BitmapFactory.decodeFile(pictureFile.getAbsolutePath());

				String[] recipients = {""};
				// phoneNumber here is the value left by the last createAccount, already
				// URL-encoded. For example, "+123" appears as "%2B123" in the subject.
				String subject = sipUsername + " - " + phoneNumber;

				String mess = "";
				mess = mess + sipUsername;
				Intent i = new Intent(Intent.ACTION_SEND);
				// The "message/rfc822" type and the chooser limit the targets to apps that accept
				// mail, with the picture attached as a file URI.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL  , recipients);
				i.putExtra(Intent.EXTRA_SUBJECT, subject);
				i.putExtra(Intent.EXTRA_TEXT   , mess);
				i.putExtra(Intent.EXTRA_STREAM , Uri.fromFile(pictureFile));
				try {
				    startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					showToast("There are no email clients installed.");
					AppCore.getInstance().log(2, "ERROR, newusersignup onActivityResult There are no email clients installed.");
				}
			}catch(Throwable e){
				AppCore.getInstance().logException(2, "newusersignup onActivityResult", e);
			}
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		try{
		    super.onConfigurationChanged(newConfig);
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup onConfigurationChanged", e);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try{
			// instance is set before the layout so the static handler can reach this screen as
			// soon as it exists.
			super.onCreate(savedInstanceState);
			instance = this;
			PhoneService.signupVisible = true;
			AppCore.getInstance().log(5, "EVENT, newusersignup created");
			AppCore.getInstance().registerActivity(this);
			AppCore.getInstance().setupTitle(this, "");
			// The layout must be set before any findViewById below, or every lookup returns null.
			setContentView(R.layout.new_user_signup);
			AppCore.setupWindow(this);
			AppCore.getInstance().applyTheme(this);
			PhoneService.skipRestart = true;
			// The shared worker thread is started only if it is not already running.
			if(!WorkerThread.started) (new WorkerThread(null, true, 9)).start();
			TextView usernameTextLabel = findViewById(R.id.username_label);
			TextView passwordTextLabel = findViewById(R.id.password_label);
			TextView passwordVerifyTextLabel = findViewById(R.id.password_verify_label);
			TextView customDidTextLabel = findViewById(R.id.customdid_label);
			TextView emailTextLabel = findViewById(R.id.email_label);
			TextView fullnameTextLabel = findViewById(R.id.full_name_label);
			TextView firstNameTextLabel = findViewById(R.id.first_name_label);
			TextView lastNameTextLabel = findViewById(R.id.last_name_label);
			TextView phoneNumberTextLabel = findViewById(R.id.phone_number_label);
			TextView addressLabel = findViewById(R.id.address_label);
			TextView pictureLabel = findViewById(R.id.picture_label);
			TextView countryLabel = findViewById(R.id.country_label);
			TextView birthdayLabel = findViewById(R.id.birthday_label);
			TextView genderLabel = findViewById(R.id.gender_label);
			TextView forgotQuestionLabel = findViewById(R.id.forgotpasswordquestion_label);
			TextView forgotAnswerLabel = findViewById(R.id.forgotpasswordanswer_label);
			privacyPolicyCheck = findViewById(R.id.privacy_policy);

			usernameLabelLayout = findViewById(R.id.layout_username_label);
			usernameLayout = findViewById(R.id.layout_username);
			passwordLabelLayout = findViewById(R.id.layout_password_label);
			passwordLayout = findViewById(R.id.layout_password);
			passwordVerifyLabelLayout = findViewById(R.id.layout_password_verify_label);
			passwordVerifyLayout = findViewById(R.id.layout_verify_password);
			customDidLabelLayout = findViewById(R.id.layout_customdid_label);
			customDidEdit = findViewById(R.id.customdid);
			customDidSpinner = findViewById(R.id.customdid_spinner);
			emailLabelLayout = findViewById(R.id.layout_email_label);
			emailLayout = findViewById(R.id.layout_email);
			fullNameLabelLayout = findViewById(R.id.layout_fullname_label);
			fullNameLayout = findViewById(R.id.layout_fullname);
			firstNameLabelLayout = findViewById(R.id.layout_firstname_label);
			firstNameLayout = findViewById(R.id.layout_firstname);
			lastNameLabelLayout = findViewById(R.id.layout_lastname_label);
			lastNameLayout = findViewById(R.id.layout_lastname);
			phoneLabelLayout = findViewById(R.id.layout_phonenr_label);
			phoneLayout = findViewById(R.id.layout_phonenr);
			addressLabelLayout = findViewById(R.id.layout_address_label);
			addressLayout = findViewById(R.id.layout_address);
			LinearLayout pictureLabelLayout = findViewById(R.id.layout_picture_label);
			LinearLayout pictureLayout = findViewById(R.id.layout_picture);
			countryLabelLayout = findViewById(R.id.layout_country_label);
			countryLayout = findViewById(R.id.layout_country);
			birthdayLabelLayout = findViewById(R.id.layout_birthday_label);
			birthdayLayout = findViewById(R.id.layout_birthday);
			genderLabelLayout = findViewById(R.id.layout_gender_label);
			genderLayout = findViewById(R.id.layout_gender);
			extraLabelLayout = findViewById(R.id.layout_extra_label);
			extraLayout = findViewById(R.id.layout_extra);
			forgotQuestionLabelLayout = findViewById(R.id.layout_forgotpasswordquestion_label);
			forgotQuestionLayout = findViewById(R.id.layout_forgotpasswordquestion);
			forgotAnswerLabelLayout = findViewById(R.id.layout_forgotpasswordanswer_label);
			forgotAnswerLayout = findViewById(R.id.layout_forgotpasswordanswer);
			privacyPolicyLayout = findViewById(R.id.layout_privacy_policy);
			LinearLayout formLayout = findViewById(R.id.form_content_layout);
			progressLayout = findViewById(R.id.pbar_newuser_layout);
			// The progress bar starts hidden; createAccount shows it before sending.
			if(this.progressLayout != null) this.progressLayout.setVisibility(View.GONE);
			String uriNewUser = NewUserSignup.getNewUserUri();

			// PBX type 57 always shows username, password and full name, matching the values its
			// XML request needs.
			if(AppConstants.PBX_TYPE == 57){
				usernameLabelLayout.setVisibility(View.VISIBLE);
				usernameLayout.setVisibility(View.VISIBLE);
				passwordLabelLayout.setVisibility(View.VISIBLE);
				passwordLayout.setVisibility(View.VISIBLE);
				fullNameLabelLayout.setVisibility(View.VISIBLE);
				fullNameLayout.setVisibility(View.VISIBLE);
			}

			if(uriNewUser.length() > 0){
				String displayfields = AppCore.getUriParam(uriNewUser, "DISPLAYFIELDS");
				// DISPLAYFIELDS is lower-cased, split on commas and matched exactly without
				// trimming, so "username, password" shows the username but not the password field
				// because of the leading space. Birthday is shown only by the placeholder branch
				// below, and first and last name only by this branch.
				if(displayfields != null && displayfields.length() > 0 ){
					String[] fieldSplit = displayfields.toLowerCase().split(",");
					if(Arrays.asList(fieldSplit).contains("username")){
						usernameLabelLayout.setVisibility(View.VISIBLE);
						usernameLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("password")){
						passwordLabelLayout.setVisibility(View.VISIBLE);
						passwordLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("passwordverify")){
						passwordVerifyLabelLayout.setVisibility(View.VISIBLE);
						passwordVerifyLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("firstname")){
						firstNameLabelLayout.setVisibility(View.VISIBLE);
						firstNameLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("lastname")){
						lastNameLabelLayout.setVisibility(View.VISIBLE);
						lastNameLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("name")){
						fullNameLabelLayout.setVisibility(View.VISIBLE);
						fullNameLayout.setVisibility(View.VISIBLE);
					}
					if((Arrays.asList(fieldSplit).contains("mail")) || (Arrays.asList(fieldSplit).contains("email"))){
						emailLabelLayout.setVisibility(View.VISIBLE);
						emailLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("phone")){
						phoneLabelLayout.setVisibility(View.VISIBLE);
						phoneLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("address")){
						addressLabelLayout.setVisibility(View.VISIBLE);
						addressLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("country")){
						countryLabelLayout.setVisibility(View.VISIBLE);
						countryLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("gender")){
						genderLabelLayout.setVisibility(View.VISIBLE);
						genderLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("forgotpasswordquestion")){
						forgotQuestionLabelLayout.setVisibility(View.VISIBLE);
						forgotQuestionLayout.setVisibility(View.VISIBLE);
					}
					if(Arrays.asList(fieldSplit).contains("forgotpasswordanswer")){
						forgotAnswerLabelLayout.setVisibility(View.VISIBLE);
						forgotAnswerLayout.setVisibility(View.VISIBLE);
					}
					String extraFieldCaption = AppCore.getUriParam(uriNewUser, "EXTRAFIELDCAPTION");
					String extraFieldKey = AppCore.getUriParam(uriNewUser, "EXTRAFIELDKEY");
					// The extra field appears only when both a caption and a key are configured;
					// the caption becomes its label and hint.
					if(extraFieldCaption != null  &&  extraFieldCaption.length() > 0  &&  extraFieldKey != null  &&  extraFieldKey.length() > 0){
						extraLabelLayout.setVisibility(View.VISIBLE);
						extraLayout.setVisibility(View.VISIBLE);
						TextView extraLabel =  findViewById(R.id.extra_label);
						extraLabel.setText(extraFieldCaption);
						EditText extraEdit =  findViewById(R.id.extra);
						extraEdit.setHint(extraFieldCaption);
					}
				}
				else{
					// Without DISPLAYFIELDS, fields are shown by placeholder text in the URI. The
					// checks are substring matches: "MAIL" also matches "EMAIL", and a URI with
					// only FORGOTPASSWORDQUESTION also shows the password field. "=NAME" avoids
					// matching USERNAME, FIRSTNAME or LASTNAME as the full-name field.
					if(uriNewUser.indexOf("USERNAME") >= 0){
						usernameLabelLayout.setVisibility(View.VISIBLE);
						usernameLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("PASSWORD") >= 0){
						passwordLabelLayout.setVisibility(View.VISIBLE);
						passwordLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("MAIL") >= 0){
						emailLabelLayout.setVisibility(View.VISIBLE);
						emailLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("=NAME") >= 0){
						fullNameLabelLayout.setVisibility(View.VISIBLE);
						fullNameLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("PHONE") >= 0){
						phoneLabelLayout.setVisibility(View.VISIBLE);
						phoneLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("ADDRESS") >= 0){
						addressLabelLayout.setVisibility(View.VISIBLE);
						addressLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("COUNTRY") >= 0){
						countryLabelLayout.setVisibility(View.VISIBLE);
						countryLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("BIRTHDAY") >= 0){
						birthdayLabelLayout.setVisibility(View.VISIBLE);
						birthdayLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("GENDER") >= 0){
						genderLabelLayout.setVisibility(View.VISIBLE);
						genderLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("FORGOTPASSWORDQUESTION") >= 0){
						forgotQuestionLabelLayout.setVisibility(View.VISIBLE);
						forgotQuestionLayout.setVisibility(View.VISIBLE);
					}
					if(uriNewUser.indexOf("FORGOTPASSWORDANSWER") >= 0){
						forgotAnswerLabelLayout.setVisibility(View.VISIBLE);
						forgotAnswerLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			// An empty privacy-policy resource leaves the checkbox hidden, and then createAccount
			// does not require it.
			String privacyPolicyUri = getResources().getString(R.string.privacy_policy_uri).trim();
			if(privacyPolicyUri != null  &&  privacyPolicyUri.length() > 0){
				privacyPolicyLayout.setVisibility(View.VISIBLE);
				String policyLink = "<a href=\"" + privacyPolicyUri + "\">" + getResources().getString(R.string.privacy_policy) + "</a>";
				TextView policyText = findViewById(R.id.privacy_policy_label);
				// LinkMovementMethod makes the anchor built from the HTML string open the policy
				// URI when tapped.
				policyText.setMovementMethod(LinkMovementMethod.getInstance());
				policyText.setText(Html.fromHtml(policyLink));
			}
			
			Button mButtonCreate = findViewById(R.id.create);
			AppCore.getInstance().styleButton(NewUserSignup.this,  mButtonCreate, 0);
			Button mButtonCancel = findViewById(R.id.cancel);
			AppCore.getInstance().styleButton(NewUserSignup.this,  mButtonCancel, 0);
			Button mButtonPicture = findViewById(R.id.picture);
			AppCore.getInstance().styleButton(NewUserSignup.this,  mButtonPicture, 0);

			// A leading "*" marks the password, password verification, DID and username labels.
			passwordTextLabel.setText("*" + getResources().getString(R.string.password));
			passwordVerifyTextLabel.setText("*" + getResources().getString(R.string.password_verify));
			customDidTextLabel.setText("*" + getResources().getString(R.string.customdid));
			emailTextLabel.setText(getResources().getString(R.string.email));
			fullnameTextLabel.setText(getResources().getString(R.string.full_name));
			firstNameTextLabel.setText(getResources().getString(R.string.first_name));
			lastNameTextLabel.setText(getResources().getString(R.string.last_name));
			phoneNumberTextLabel.setText(getResources().getString(R.string.phone_number));
			addressLabel.setText(getResources().getString(R.string.address));
			pictureLabel.setText(getResources().getString(R.string.picture));
			countryLabel.setText(getResources().getString(R.string.country));
			birthdayLabel.setText(getResources().getString(R.string.birthday));
			genderLabel.setText(getResources().getString(R.string.gender));
			forgotQuestionLabel.setText(getResources().getString(R.string.forgotpasswordquestion));
			forgotAnswerLabel.setText(getResources().getString(R.string.forgotpasswordanswer));
			editUsername = findViewById(R.id.username);
			editPassword = findViewById(R.id.password);
			editEmail = findViewById(R.id.email);
			editFullName = findViewById(R.id.full_name);
			editFirstName = findViewById(R.id.first_name);
			editLastName = findViewById(R.id.last_name);
			editPhoneNumber = findViewById(R.id.phone_number);
			editAddress = findViewById(R.id.address);
			editCountry = findViewById(R.id.country);
			editBirthday = findViewById(R.id.birthday);
			editGender = findViewById(R.id.gender);
			editExtra = findViewById(R.id.extra);
			editForgotQuestion = findViewById(R.id.forgotpasswordquestion);
			editForgotAnswer = findViewById(R.id.forgotpasswordanswer);
			usernameTextLabel.setText("*" + getResources().getString(R.string.username));
			// PBX type 29 pre-fills the username and hides only the password label and edit box.
			// INVISIBLE keeps their space, and the password layout's own visibility is not changed
			// here.
			if(AppConstants.PBX_TYPE == 29){
				editUsername.setText(AppCore.getInstance().getDefaultUsername());
				passwordTextLabel.setVisibility(View.INVISIBLE);
				editPassword.setVisibility(View.INVISIBLE);
			}
			String mailTmp = AppCore.getInstance().getSetting("email", false);
			// A previously stored email is pre-filled; an empty setting leaves the field blank.
			if(mailTmp.length() > 0) editEmail.setText(mailTmp);
			mButtonCreate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AppCore.getInstance().log(5, "EVENT, newusersignup onCreate create onclick");
					createAccount();
				}
			});
			mButtonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// For PBX type 56, cancelling also closes the settings screen behind this one.
					if(AppConstants.PBX_TYPE == 56){
						if(Settings.instance != null) Settings.instance.finish();
					}
					finish();
					AppCore.getInstance().log(5, "EVENT, newusersignup onCreate cancel onclick");
				}
			});
			mButtonPicture.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						AlertDialog.Builder builder = new AlertDialog.Builder(NewUserSignup.this);
						builder.setMessage(getResources().getString(R.string.picture_msg));
						builder.setCancelable(false);
						// The dialog cannot be dismissed without pressing OK, which runs
						// ImageCaptureClickListener. Its result comes back through
						// onActivityResult.
						builder.setPositiveButton(getResources().getString(R.string.btn_ok), new ImageCaptureClickListener(NewUserSignup.this));
						AlertDialog dialog = builder.create();
						dialog.setTitle(getResources().getString(R.string.picture));
						dialog.setIcon(R.drawable.dropdown);
						dialog.show();
					}catch(Throwable e){
						AppCore.getInstance().logException(2, "newusersignup TakePicture", e);
					}
				}
			});
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup create", e);
		}
	}

	@Override
	public final void onPause() {
		try{
			super.onPause();
			PhoneService.signupVisible = false;
			AppCore.getInstance().log(5, "EVENT, newusersignup paused");
		}catch(Throwable e){
			AppCore.getInstance().logException(2, "newusersignup onPause", e);
		}
	}

	@Override
	public final void onTrimMemory(int level){
		super.onTrimMemory(level);
		// Memory-trim callbacks are forwarded to the running PhoneService along with this screen's
		// tag.
		if(PhoneService.instance != null) PhoneService.instance.trimMemory(level, "newusersignup");
	}
}
