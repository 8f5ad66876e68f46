/*
 * Checks how Android wires both services from the manifest. Each intent action must resolve to the
 * expected service class within this app. Its meta-data must name the app's account type, plus the
 * calendar authority for the sync adapter. Each service's onBind must return a binder with the
 * system interface descriptor Android binds to.
 */
package nl.milenex.cordova.plugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The two services as Android finds and binds them: by intent action from the manifest, with
 * their meta-data XML.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /** The meta-data's root element, its attributes read as Android reads them. */
    private static TypedArray metaData(Context context, String action, Class<?> service) throws Exception {
        PackageManager manager = context.getPackageManager();
        // setPackage keeps resolution to this app's services, and GET_META_DATA is needed for
        // loadXmlMetaData below to find anything.
        ResolveInfo info = manager.resolveService(new Intent(action).setPackage(context.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(service.getName(), info.serviceInfo.name);
        // The meta-data is looked up under the name equal to the intent action.
        XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(manager, action);
        // Skips the XML prolog up to the root element, whose attributes are read.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        // TypedArray indexes follow this array, so getString(0) is accountType and getString(1)
        // contentAuthority.
        return context.getResources().obtainAttributes(xml, new int[]{ android.R.attr.accountType, android.R.attr.contentAuthority });
    }

    @Test
    public void androidFindsAndBindsBothServices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Built as the plugin builds it: package name plus ACCOUNT_TYPE.
        String accountType = context.getPackageName() + SyncHelper.ACCOUNT_TYPE;

        TypedArray sync = metaData(context, "android.content.SyncAdapter", SyncService.class);
        assertEquals(accountType, sync.getString(0));
        assertEquals(CalendarContract.AUTHORITY, sync.getString(1));
        TypedArray authenticator = metaData(context, "android.accounts.AccountAuthenticator", AuthenticatorService.class);
        assertEquals(accountType, authenticator.getString(0));

        // create() runs onCreate before onBind, in the order Android uses when binding.
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get().onBind(new Intent("android.accounts.AccountAuthenticator"));
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
        binder = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        assertEquals("android.content.ISyncAdapter", binder.getInterfaceDescriptor());
    }
}
