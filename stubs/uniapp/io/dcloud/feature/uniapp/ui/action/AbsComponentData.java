// Stand-in for the uni-app runtime's description of a component on the page (no fields are read).
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
