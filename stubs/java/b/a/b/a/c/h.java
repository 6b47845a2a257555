// Stand-in for Play services' "not available" error, which no registry serves under this name.
package b.a.b.a.c;

public class h extends Exception {
}
