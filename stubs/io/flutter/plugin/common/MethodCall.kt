// Stand-in for Flutter's method call (the Flutter engine can't run here): method is the method name.
package io.flutter.plugin.common

/**
 * Carries no arguments, unlike Flutter's MethodCall.
 */
class MethodCall(val method: String)
