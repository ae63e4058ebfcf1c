// Stand-in for the Titanium SDK's KrollModule, which no registry serves: the proxy of a module
// that the host loads.
package org.appcelerator.kroll;

public class KrollModule extends KrollProxy {
}
