// Stand-in for the tun device: under Robolectric VpnService.Builder has no system behind it, so this
// shadow hands out one end of a pipe as the interface and takes the app left out of the tunnel
// without asking the system's package manager, which Robolectric lacks.
package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    /**
     * Never null, unlike Android's establish, which gives null when the app is not prepared.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
