// Stand-in for Flutter's method call (the Flutter engine can't run here): a is the method name.
package ya

class j_2(val a: String)
