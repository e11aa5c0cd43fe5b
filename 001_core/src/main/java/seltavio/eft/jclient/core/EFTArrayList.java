package seltavio.eft.jclient.core;

import java.util.ArrayList;

/**
 * The ids of a queue; its text form, handed to the page's script, is the ids separated by commas.
 */
public class EFTArrayList extends ArrayList {
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			sb.append(i > 0 ? "," : "").append(get(i));
		}
		return sb.toString();
	}
}
