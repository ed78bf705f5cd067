// Stand-in for the old VK Android SDK model.VKList: a list of parsed items.
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKList<T> extends ArrayList<T> {
}
