/*
 * Gives ContextImpl's shadow an empty validateServiceIntent, so no Intent passed to startService
 * is rejected, however it is addressed.
 */
package pellefen.code;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host setting: Android below target 21 accepts the app's implicit startService intent
 * (action pellefen.code.SMS); Robolectric refuses it whatever the target. This lets it through.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServicioImplicito extends ShadowContextImpl {
	/**
	 * Returning without any check lets every intent through.
	 */
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
