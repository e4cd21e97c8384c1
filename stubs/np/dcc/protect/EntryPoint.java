// Stand-in for the code protector's loader. Its native library is not part of the project, so
// there is nothing to load.
package np.dcc.protect;

public class EntryPoint {
    public static void stub(int id) {
    }
}
