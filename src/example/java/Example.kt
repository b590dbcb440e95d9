/*
 * Drives the whole app under Robolectric against a local PresenceServer. It points the app's API
 * setting at that server, fakes the device (permissions, Bluetooth, last GPS fix, geocoder
 * answer), signs in through FirebaseAuth.signIn and launches whichever activity the manifest marks
 * as launcher. Channel calls then go through the Flutter engine's messenger. After every step,
 * runServices plays Android's part, creating, starting and destroying the services the app asked
 * for. After the move to the back it polls the server for the user's report, and at the end it
 * prints everything the server received.
 */
import android.Manifest
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import io.flutter.embedding.android.FlutterActivity
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import server.PresenceServer
import testing.DeviceGeocoder

/**
 * The app's start (README's run command; not a test): Android launches MainActivity through its
 * launcher entry, the Dart side sends the channel calls, the activity goes to the back and comes
 * to the front again. Input comes as system properties: uid and displayName (none: signed out),
 * lat and lng, street, city, country and iso (the geocoder's answer), calls (comma-separated).
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Live service controllers keyed by class name. A second start of a running service reaches
     * the same instance instead of creating another.
     */
    private val services = HashMap<String, ServiceController<out Service>>()

    @Test
    fun run() {
        // Sends android.util.Log output to standard output, so the app's logging shows beside the
        // printed replies.
        ShadowLog.stream = System.out
        val server = PresenceServer()
        // ApiClient reads this property each time it builds Retrofit, so it must be set before the
        // app posts anything.
        System.setProperty("presence.api.url", server.url)

        // The device: permissions granted, Bluetooth on, where it is and what the geocoder answers
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        System.getProperty("lat")?.let { lat ->
            val location = Location(LocationManager.GPS_PROVIDER)
            location.latitude = lat.toDouble()
            location.longitude = System.getProperty("lng").toDouble()
            shadowOf(app.getSystemService(LocationManager::class.java)!!)
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        }
        val address = Address(Locale.ENGLISH)
        address.thoroughfare = System.getProperty("street")
        address.locality = System.getProperty("city")
        address.countryName = System.getProperty("country")
        address.countryCode = System.getProperty("iso")
        // Missing properties leave these address fields null. DeviceGeocoder hands this
        // one-address list to every Geocoder.
        DeviceGeocoder.answer = listOf(address)

        // The Dart side signs the user in
        val uid = System.getProperty("uid")
        // Without uid the app runs signed out, and the wait for the server report further down
        // ends at once.
        if (uid != null) FirebaseAuth.getInstance().signIn(uid, System.getProperty("displayName"))

        // Android launches the app's launcher entry
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).single().activityInfo.name
        // The single() call above fails unless exactly one launcher activity exists in the
        // package. setup() takes the activity through create, start, postCreate, resume and
        // visible.
        val activity = Robolectric.buildActivity(
            Class.forName(launcher).asSubclass(Activity::class.java),
            Intent().setClassName(app, launcher)
        ).setup()
        // Whatever the launch requested only takes effect once runServices hands it to
        // Robolectric.
        runServices()

        // The launcher activity must extend FlutterActivity, or this cast throws.
        val messenger = (activity.get() as FlutterActivity).flutterEngine.dartExecutor.binaryMessenger
        // An unset or empty calls property gives no calls, and the blank entries left by doubled
        // commas are dropped. Example: "startBackgroundService,,stopBackgroundService" sends two
        // calls.
        for (method in System.getProperty("calls", "").split(",").filter { it.isNotBlank() }) {
            // Prints the handler's reply text, such as "success null" or "notImplemented", or null
            // when nothing is registered on that channel.
            println("Reply to $method: ${messenger.send("com.obvelix.presence/background_service", method)}")
            runServices()
        }

        println("To the back")
        // Pause then stop is the order Android uses when the app goes to the background.
        activity.pause().stop()
        runServices()
        // The location service's first report: location, locality and place with the display name
        for (i in 1..50) {
            // Up to 50 rounds 100 ms apart, about five seconds. The loop stops once the user's
            // entry holds four keys (display_name plus the three reports), or at once when signed
            // out. If the report never comes, the run simply goes on.
            if (uid == null || server.state().getAsJsonObject(uid)?.size() == 4) break
            // Delivers work posted to the main looper between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }

        println("To the front")
        // restart runs onRestart and onStart; resume then brings the activity to the front again.
        activity.restart().resume()
        runServices()
        println("The presence server holds: ${server.state()}")
        server.stop()
    }

    /** Android's part: starts and stops the services that the app asked for. */
    private fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            // Each call takes the next recorded startService intent off Robolectric's queue, so
            // every request is handled once.
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            // Only the first start of a service runs onCreate. Later starts reuse the stored
            // controller.
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            // Every start command is sent with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1)
            // A service that called stopSelf during the command is destroyed and forgotten, so its
            // next start creates a fresh instance.
            if (shadowOf(service.get()).isStoppedBySelf) services.remove(name)!!.destroy()
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            // Stop requests for services never started here are ignored through ?. instead of
            // failing.
            services.remove(intent.component!!.className)?.destroy()
        }
    }
}
