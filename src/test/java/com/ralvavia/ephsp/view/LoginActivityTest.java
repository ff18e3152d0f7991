package com.ralvavia.ephsp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.ralvavia.ephsp.AppContext;
import com.ralvavia.ephsp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void opensTheLoginFormInTheLanguageSet() {
		LoginActivity login = start();
		assertNotNull(login.findViewById(R.id.atv_al_login_account));
		assertEquals("登入", ((Button) login.findViewById(R.id.btn_al_login_login)).getText().toString());

		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		app.setLangage("", 2);
		login = start();
		assertEquals("Sign in", ((Button) login.findViewById(R.id.btn_al_login_login)).getText().toString());
	}
}
