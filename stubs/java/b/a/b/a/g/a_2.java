// Stand-in for Play services' security provider installer, which no registry serves: the platform's provider
// is kept as it is.
package b.a.b.a.g;

import android.content.Context;

import b.a.b.a.c.g;
import b.a.b.a.c.h;

public class a_2 {
    public static void a(Context context) throws g, h {
    }
}
