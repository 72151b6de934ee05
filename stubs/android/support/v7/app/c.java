// Stand-in for the Android support library's AlertDialog, under the shortened names that the code
// calls: "c" is the dialog, "c.a" its builder, the builder's field "a" its settings with "a" (the
// Context) and "f" (the title). Hands the work to the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

	c(Context context) {
		super(context);
	}

	// The settings the builder collects.
	public static class Params {
		public final Context a;
		public CharSequence f; // title
		CharSequence message;
		View view;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnClickListener negativeListener;
		DialogInterface.OnCancelListener cancelListener;

		Params(Context context) {
			a = context;
		}
	}

	// The builder.
	public static class a {
		public final Params a;

		public a(Context context) {
			a = new Params(context);
		}

		// Message.
		public a b(CharSequence message) {
			a.message = message;
			return this;
		}

		// Content view.
		public a a(View view) {
			a.view = view;
			return this;
		}

		// Positive (OK) button.
		public a a(DialogInterface.OnClickListener listener) {
			a.positiveListener = listener;
			return this;
		}

		// Negative (Cancel) button.
		public a b(DialogInterface.OnClickListener listener) {
			a.negativeListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			a.cancelListener = listener;
			return this;
		}

		// Creates the dialog.
		public c a() {
			c dialog = new c(a.a);
			if (a.f != null) {
				dialog.setTitle(a.f);
			}
			if (a.message != null) {
				dialog.setMessage(a.message);
			}
			if (a.view != null) {
				dialog.setView(a.view);
			}
			if (a.positiveListener != null) {
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
			}
			if (a.negativeListener != null) {
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negativeListener);
			}
			dialog.setOnCancelListener(a.cancelListener);
			return dialog;
		}
	}
}
