/*
 * Robolectric tests of registering, finding a forgotten password and changing one, each through
 * the phone, code and password screens. askCode, enterCode and setPassword walk those screens in
 * order, reading the code the code screen was started with, so no real message is needed. login()
 * then asks the server directly whether the new password works and an old one does not. Errors are
 * read from toasts, and each refused step is checked to have started no next screen.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.activity.ModifyPassActivity;
import com.welvivo.android.activity.MyActivity;
import com.welvivo.android.activity.Regist2Activity;
import com.welvivo.android.activity.RegistActivity;
import com.welvivo.android.activity.RegistPswActivity;
import com.welvivo.android.activity.UpdatePwdResultActivity;
import com.welvivo.android.base.MainActivity;
import com.welvivo.android.host.Host;
import com.welvivo.android.util.InterfaceUtil;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends AppTestBase {
	@Test
	public void registerFromMeTabThenLogIn() {
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.regist);
		Regist2Activity code = askCode(next(my, RegistActivity.class), "13600000006");
		RegistPswActivity psw = enterCode(code);
		UpdatePwdResultActivity result = setPassword(psw, "abc123");
		assertEquals("用户注册成功！", text(result, R.id.show_result));
		JSONObject user = login("13600000006", "abc123");
		assertNotNull(user);
		// The id kept in loginInfo must equal the id the server returns for the new user, and
		// loginInfo is marked logged in.
		assertEquals(user.getIntValue("id"), prefs("loginInfo").getInt("id", 0));
		assertTrue(prefs("loginInfo").getBoolean("logined", false));
		click(result, R.id.complete);
		MainActivity main = next(result, MainActivity.class);
		((RadioButton) main.findViewById(R.id.main_tab_my)).setChecked(true);
		settle();
		assertEquals("13600000006", text(tab(main, "我的"), R.id.userInfo));
	}

	@Test
	public void registerRejectsEmptyOrKnownPhoneWrongCodeAndBadPasswords() {
		RegistActivity phone = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// With no number, the screen stops with a toast.
		click(phone, R.id.comfirm);
		assertEquals("请输入手机号", toast());
		enter(phone, R.id.username, "13800000001");
		click(phone, R.id.comfirm);
		await(() -> "手机号已经存在".equals(toast()));
		// peek leaves the queue untouched; null means no next screen was started for a known
		// phone.
		assertNull(shadowOf(phone).peekNextStartedActivity());

		Regist2Activity code = askCode(phone, "13600000007");
		// Waits until the resend countdown label reads 58 seconds left.
		await(() -> text(code, R.id.btn_floatView).equals("您可以在58秒后重新请求"));
		click(code, R.id.comfirm);
		assertEquals("请输入验证码", toast());
		// After the empty field, a wrong code is refused too.
		enter(code, R.id.code, "12345");
		click(code, R.id.comfirm);
		assertEquals("验证码错误", toast());
		assertNull(shadowOf(code).peekNextStartedActivity());

		// enterCode types the right code, so the password screen can be checked next.
		RegistPswActivity psw = enterCode(code);
		click(psw, R.id.regist);
		assertEquals("请输入密码", toast());
		enter(psw, R.id.passWord, "abc123");
		click(psw, R.id.regist);
		assertEquals("请确认密码", toast());
		// Passwords are refused in turn when missing, unconfirmed, then differing in the last
		// character.
		enter(psw, R.id.rePassWord, "abc124");
		click(psw, R.id.regist);
		assertEquals("两次密码不一致", toast());
		assertNull(shadowOf(psw).peekNextStartedActivity());

		// Asking again on the code screen sends a new message and disables the button.
		click(code, R.id.reGetMessage);
		await(() -> "短信已发送".equals(toast()));
		assertFalse(code.findViewById(R.id.reGetMessage).isEnabled());
		// The field still holds the earlier valid code, which the resend has made wrong.
		click(code, R.id.comfirm);
		assertEquals("验证码错误", toast());

		// leaving the screen stops its countdown
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(code);
		settle();
		// The label read after destroy must stay unchanged while Host.settle(1500) runs.
		String left = text(code, R.id.btn_floatView);
		Host.settle(1500);
		assertEquals(left, text(code, R.id.btn_floatView));
	}

	@Test
	public void forgotPasswordChangesItAtTheServer() {
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.forget);
		ModifyPassActivity modify = next(my, ModifyPassActivity.class);
		click(modify, R.id.findpass);
		RegistActivity phone = next(modify, RegistActivity.class);
		assertEquals("找回密码", text(phone, R.id.title));
		// For a known phone the same path leads to a password screen whose button reads as submit.
		RegistPswActivity psw = enterCode(askCode(phone, "13800000001"));
		assertEquals("提交", text(psw, R.id.regist));
		UpdatePwdResultActivity result = setPassword(psw, "654321");
		assertEquals("密码修改成功！", text(result, R.id.show_result));
		assertNotNull(login("13800000001", "654321"));
		// The old password is refused while the new one works, and resetting does not log anyone
		// in.
		assertNull(login("13800000001", "123456"));
		assertFalse(prefs("loginInfo").getBoolean("logined", false));
		click(result, R.id.complete);
		// The Main screen after completion shows Me with its login view, as no one is logged in.
		assertNotNull(tab(next(result, MainActivity.class), "我的").findViewById(R.id.login));

		// the same screen then changes the password, not finds it
		click(modify, R.id.modpass);
		assertEquals("修改密码", text(next(modify, RegistActivity.class), R.id.title));
	}

	@Test
	public void changePasswordRejectsUnknownPhone() {
		loginAs(0);
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.line_pass);
		ModifyPassActivity modify = next(my, ModifyPassActivity.class);
		click(modify, R.id.modpass);
		RegistActivity phone = next(modify, RegistActivity.class);
		assertEquals("修改密码", text(phone, R.id.title));
		// A number with no account, refused by the server in this flow.
		enter(phone, R.id.username, "13000000000");
		click(phone, R.id.comfirm);
		await(() -> "您还没有注册！".equals(toast()));
		assertNull(shadowOf(phone).peekNextStartedActivity());
	}

	private static Regist2Activity askCode(RegistActivity phone, String number) {
		enter(phone, R.id.username, number);
		click(phone, R.id.comfirm);
		// go() waits for the start because the server's answer comes after the tap.
		return go(phone, Regist2Activity.class);
	}

	private static RegistPswActivity enterCode(Regist2Activity code) {
		// Reads the code from the extra the code screen was started with and types it in.
		enter(code, R.id.code, code.getIntent().getStringExtra("code"));
		click(code, R.id.comfirm);
		return next(code, RegistPswActivity.class);
	}

	private static UpdatePwdResultActivity setPassword(RegistPswActivity psw, String password) {
		enter(psw, R.id.passWord, password);
		enter(psw, R.id.rePassWord, password);
		click(psw, R.id.regist);
		return go(psw, UpdatePwdResultActivity.class);
	}

	private static <T extends Activity> T go(Activity from, Class<T> type) {
		// peekNextStartedActivity does not consume the intent, so next() can still take it.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, type);
	}

	private static JSONObject login(String username, String password) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("username", username);
		p.put("password", password);
		p.put("type", "0");
		// Returns the server's answer, which is null for refused credentials as the
		// forgot-password test relies on.
		return InterfaceUtil.remoteImpCall(false, p, "login");
	}

	private static void enter(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
