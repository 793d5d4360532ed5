// Stand-in for ImageFileSelector (not served at a usable version): why no image came back.
package com.sw926.imagefileselector;

public enum ErrorResult {
    canceled, error
}
