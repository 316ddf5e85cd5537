/*
 * Stand-in for the native part of the realtek simple-config jar. RealtekActivator loads
 * "simpleconfiglib" before it uses SCLibrary; the SCLibrary stand-in (stubs/java) is plain Java,
 * so this library only has to load. The build compiles it to target/native.
 */
int simpleconfiglib_standin;
