package com.alawar.AlawarSubscriber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the publisher's newsletter library, which is not part of this project: a screen
 * that asks for an e-mail address for the game's newsletter. An empty address is refused; nothing
 * is sent, as there is no newsletter service here.
 */
public class SubscriberActivity extends Activity {
	public static final String EXTRA_GAME_NAME = "gameName";

	public static void subscribe(Activity activity, String gameName) {
		activity.startActivity(new Intent(activity, SubscriberActivity.class).putExtra(EXTRA_GAME_NAME, gameName));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("Subscribe to the " + getIntent().getStringExtra(EXTRA_GAME_NAME) + " newsletter");
		final EditText email = new EditText(this);
		email.setHint("E-mail");
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		Button subscribe = new Button(this);
		subscribe.setText("Subscribe");
		subscribe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (email.getText().toString().trim().isEmpty()) {
					email.setError("Enter an e-mail address");
				} else {
					finish();
				}
			}
		});
		layout.addView(title);
		layout.addView(email);
		layout.addView(subscribe);
		setContentView(layout);
	}
}
