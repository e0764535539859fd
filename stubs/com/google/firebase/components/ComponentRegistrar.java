package com.google.firebase.components;

import java.util.List;

// Stands in for Firebase's ComponentRegistrar: the components a library registers.
public interface ComponentRegistrar {

    List getComponents();

}
