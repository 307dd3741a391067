// Stand-in for a class of the phone-services library that no registry here serves.
// ImageManager only holds a field of this type and calls no member of it.
package com.google.android.gms.internal;

public class zzrc {
}
