// Stand-in for Play services' "repairable" error, which no registry serves under this name.
package b.a.b.a.c;

public class g extends Exception {
}
