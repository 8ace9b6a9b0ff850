// The game's part, and no more: starts MeldelixUnityActivity with Robolectric as the Android host,
// plays the stores, and runs a script of MeldelixEconomy calls the way Unity's AndroidJavaObject
// calls Java, printing each message that reached UnityPlayer.UnitySendMessage. Run it with
//   mvn -q test -Dtest=UnityHostExample -Dscript=example/google-play.txt
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.PlayStoreBillingService;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.economy.GameMessages;
import com.meldelix.economy.MeldelixEconomy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void runScript() throws Exception {
		MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
		ShadowActivity screen = shadowOf(activity);
		PlayStoreBillingService playStore = new PlayStoreBillingService(activity);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), playStore);
		PurchasingManager.reset();

		ShadowActivity.IntentSenderRequest answered = null;
		int printed = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			String[] words = line.trim().split("\\s+");
			if (line.isBlank() || words[0].startsWith("#")) {
				continue;
			}
			if (words[0].equals("product")) {
				// product SKU TYPE PRICE PRICE_MICROS CURRENCY TITLE DESCRIPTION
				String[] product = line.trim().split("\\s+", 8);
				playStore.addToCatalogue(product[1], product[2], product[3], Long.parseLong(product[4]), product[5]);
				PurchasingManager.CATALOGUE.put(product[1], new Item(product[1], product[3], product[6], product[7]));
				continue;
			}
			System.out.println("> " + line.trim());
			call(words, activity);
			GameMessages.settle();
			// The Play Store's purchase screen answers as its stand-in does: unpaid
			ShadowActivity.IntentSenderRequest request = screen.getLastIntentSenderRequest();
			if (request != null && request != answered) {
				answered = request;
				screen.callOnActivityResult(request.requestCode, PlayStoreBillingService.PURCHASE_SCREEN_RESULT,
						PlayStoreBillingService.purchaseScreenData());
				GameMessages.settle();
			}
			List<String[]> messages = GameMessages.all();
			for (; printed < messages.size(); printed++) {
				System.out.println("  " + String.join(" ", messages.get(printed)));
			}
		}
	}

	/** Calls the MeldelixEconomy method named by the first word; "activity" and "null" stand for those. */
	private static void call(String[] words, Activity activity) throws Exception {
		Object[] args = new Object[words.length - 1];
		for (int i = 1; i < words.length; i++) {
			args[i - 1] = words[i].equals("activity") ? activity : words[i].equals("null") ? null : words[i];
		}
		for (Method method : MeldelixEconomy.class.getMethods()) {
			if (method.getName().equals(words[0]) && method.getParameterCount() == args.length) {
				method.invoke(Modifier.isStatic(method.getModifiers()) ? null : MeldelixEconomy.getInstance(), args);
				return;
			}
		}
		throw new IllegalArgumentException("MeldelixEconomy has no " + words[0] + " taking " + args.length + " arguments");
	}
}
