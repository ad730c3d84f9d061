/*
 * Stand-in for the native game engine: the Robolectric shadows of the com.torrolio classes that
 * declare `native` methods. Each shadowed method records its call in the Engine journal.
 * They are registered in robolectric.properties; those of Android subclasses extend the shadows
 * Robolectric already has for their base classes.
 */
package com.torrolio.stubs.engine;

import com.torrolio.jbgplayer.*;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;

public final class EngineShadows
{
	@Implements(className = "com.torrolio.jbgplayer.GLView", isInAndroidSdk = false)
	public static class GLViewShadow extends ShadowGLSurfaceView
	{
		@Implementation
		protected static void NativeDraw()
		{
			Engine.record("NativeDraw");
		}

		@Implementation
		protected static void NativeResize(int w, int h)
		{
			Engine.record("NativeResize", w, h);
		}

		@Implementation
		protected static void NativeReset()
		{
			Engine.record("NativeReset");
		}
	}

	@Implements(value = Controller.class, isInAndroidSdk = false)
	public static class ControllerShadow
	{
		@Implementation
		protected static void NativeOnGamepadUpdate(int nPlayer, int keyFlags)
		{
			Engine.record("NativeOnGamepadUpdate", nPlayer, keyFlags);
		}

		@Implementation
		protected static void NativeOnKey(boolean bDown, int keyCode)
		{
			Engine.record("NativeOnKey", bDown, keyCode);
		}

		@Implementation
		protected static void NativeOnTouch(int action, int pointerId, float x, float y)
		{
			Engine.record("NativeOnTouch", action, pointerId, x, y);
		}
	}

	@Implements(value = ConnectionChangeManager.class, isInAndroidSdk = false)
	public static class ConnectionChangeManagerShadow
	{
		@Implementation
		protected static void NativeOnRetryConnection()
		{
			Engine.record("NativeOnRetryConnection");
		}
	}

	@Implements(value = JNIBlobCastManager.class, isInAndroidSdk = false)
	public static class JNIBlobCastManagerShadow
	{
		@Implementation
		protected static void NativeOnClientFailedToLockedRoom()
		{
			Engine.record("NativeOnClientFailedToLockedRoom");
		}

		@Implementation
		protected static void NativeOnClientGotGetSessionStatusResult(boolean bResult, String module, String sid, String data)
		{
			Engine.record("NativeOnClientGotGetSessionStatusResult", bResult, module, sid, data);
		}

		@Implementation
		protected static void NativeOnClientGotSendSessionMessageResult(boolean bResult, String module, String name)
		{
			Engine.record("NativeOnClientGotSendSessionMessageResult", bResult, module, name);
		}

		@Implementation
		protected static void NativeOnClientGotStartSessionResult(boolean bResult, String module, String name, String response)
		{
			Engine.record("NativeOnClientGotStartSessionResult", bResult, module, name, response);
		}

		@Implementation
		protected static void NativeOnClientGotStopSessionResult(boolean bResult, String module, String name, String response)
		{
			Engine.record("NativeOnClientGotStopSessionResult", bResult, module, name, response);
		}

		@Implementation
		protected static void NativeOnClientLockedRoom()
		{
			Engine.record("NativeOnClientLockedRoom");
		}

		@Implementation
		protected static void NativeOnCustomerJoinedRoom(String id, String name, String options)
		{
			Engine.record("NativeOnCustomerJoinedRoom", id, name, options);
		}

		@Implementation
		protected static void NativeOnCustomerLeftRoom(String id)
		{
			Engine.record("NativeOnCustomerLeftRoom", id);
		}

		@Implementation
		protected static void NativeOnCustomerRejoinedRoom(String id, String name, String options)
		{
			Engine.record("NativeOnCustomerRejoinedRoom", id, name, options);
		}

		@Implementation
		protected static void NativeOnCustomerSentMessage(String id, String Message)
		{
			Engine.record("NativeOnCustomerSentMessage", id, Message);
		}

		@Implementation
		protected static void NativeOnDisconnectedFromService(String error)
		{
			Engine.record("NativeOnDisconnectedFromService", error);
		}

		@Implementation
		protected static void NativeOnFailedToCreateRoom()
		{
			Engine.record("NativeOnFailedToCreateRoom");
		}

		@Implementation
		protected static void NativeOnFailedToJoinRoom()
		{
			Engine.record("NativeOnFailedToJoinRoom");
		}

		@Implementation
		protected static void NativeOnJoinedRoom(String room)
		{
			Engine.record("NativeOnJoinedRoom", room);
		}

		@Implementation
		protected static void NativeOnOwnerChangedRoomBlob(String newblob)
		{
			Engine.record("NativeOnOwnerChangedRoomBlob", newblob);
		}

		@Implementation
		protected static void NativeOnOwnerChangedUserBlob(String newblob)
		{
			Engine.record("NativeOnOwnerChangedUserBlob", newblob);
		}

		@Implementation
		protected static void NativeOnRoomCreated(String room)
		{
			Engine.record("NativeOnRoomCreated", room);
		}

		@Implementation
		protected static void NativeOnRoomDestroyed()
		{
			Engine.record("NativeOnRoomDestroyed");
		}
	}

	@Implements(value = JNIecastManager.class, isInAndroidSdk = false)
	public static class JNIecastManagerShadow
	{
		@Implementation
		protected static void NativeHandleEvent(String eventName, String msg)
		{
			Engine.record("NativeHandleEvent", eventName, msg);
		}
	}

	@Implements(value = JNIUrlQueueManager.class, isInAndroidSdk = false)
	public static class JNIUrlQueueManagerShadow
	{
		@Implementation
		protected static void NetworkConnectionChanged(boolean vIsConnectionLost)
		{
			Engine.record("NetworkConnectionChanged", vIsConnectionLost);
		}

		@Implementation
		protected static void UrlProgressCallback(int sQueueName, int sCurrent, int sLength)
		{
			Engine.record("UrlProgressCallback", sQueueName, sCurrent, sLength);
		}

		@Implementation
		protected static void UrlQueueCallback(int sQueueName, int sResult, int sLength, byte[] sBytes)
		{
			Engine.record("UrlQueueCallback", sQueueName, sResult, sLength, sBytes);
		}
	}

	@Implements(value = JNIVideoManager.class, isInAndroidSdk = false)
	public static class JNIVideoManagerShadow
	{
		@Implementation
		protected static void VideoCallback(int sQueueName, int sResult, int sTime)
		{
			Engine.record("VideoCallback", sQueueName, sResult, sTime);
		}
	}

	@Implements(value = JNILicenseManager.class, isInAndroidSdk = false)
	public static class JNILicenseManagerShadow
	{
		@Implementation
		protected static void NativeOnPrepareComplete(boolean bSuccess)
		{
			Engine.record("NativeOnPrepareComplete", bSuccess);
		}

		@Implementation
		protected static void NativeOnPurchaseComplete(boolean bSuccess)
		{
			Engine.record("NativeOnPurchaseComplete", bSuccess);
		}
	}

	@Implements(value = LicenserManager.class, isInAndroidSdk = false)
	public static class LicenserManagerShadow
	{
		@Implementation
		protected static void NativeOnPurchaseFailed(String productId, boolean cancelled)
		{
			Engine.record("NativeOnPurchaseFailed", productId, cancelled);
		}

		@Implementation
		protected static void NativeOnPurchaseSuccessful(String productId, String receipt)
		{
			Engine.record("NativeOnPurchaseSuccessful", productId, receipt);
		}

		@Implementation
		protected static void NativeOnQueryItems(String items)
		{
			Engine.record("NativeOnQueryItems", items);
		}

		@Implementation
		protected static void NativeOnRestorePurchase(String productId, String receipt)
		{
			Engine.record("NativeOnRestorePurchase", productId, receipt);
		}

		@Implementation
		protected static void NativeOnRestorePurchaseComplete(boolean success)
		{
			Engine.record("NativeOnRestorePurchaseComplete", success);
		}
	}

	@Implements(value = StoreManager.class, isInAndroidSdk = false)
	public static class StoreManagerShadow
	{
		@Implementation
		protected static void NativeOnPurchaseSuccessful(String sSKU, String sTransactionID)
		{
			Engine.record("NativeOnPurchaseSuccessful", sSKU, sTransactionID);
		}

		@Implementation
		protected static void NativeOnPurchaseFailed(String sSKU, boolean bCanceled)
		{
			Engine.record("NativeOnPurchaseFailed", sSKU, bCanceled);
		}

		@Implementation
		protected static void NativeOnRestorePurchase(String sSKU, String transactionID)
		{
			Engine.record("NativeOnRestorePurchase", sSKU, transactionID);
		}

		@Implementation
		protected static void NativeOnRestorePurchaseComplete(boolean bSuccessful)
		{
			Engine.record("NativeOnRestorePurchaseComplete", bSuccessful);
		}

		@Implementation
		protected static void NativeOnQueryItems(String items)
		{
			Engine.record("NativeOnQueryItems", items);
		}
	}

	@Implements(value = MainActivity.class, isInAndroidSdk = false)
	public static class MainActivityShadow extends ShadowActivity
	{
		@Implementation
		protected static void NativeOnChar(int c)
		{
			Engine.record("NativeOnChar", c);
		}
	}
}
