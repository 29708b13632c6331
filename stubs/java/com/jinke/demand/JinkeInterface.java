// Stand-in for the Jinke user-centre SDK's interface; its implementation is looked up by reflection.
package com.jinke.demand;

public interface JinkeInterface {
}
