// Stand-in for the Facebook Android SDK 3.x model.GraphPlace: the type of a post's place tag.
package com.facebook.model;

public interface GraphPlace {
}
