/*
 * Checks Conf's look resources with AWT headless. A ui.properties bundle in a temporary document
 * base must set the Nimbus look-and-feel, three UIManager colours and a button's icons, with
 * widths 2, 3 and 4 showing which image went where. A second test checks that freezeUI disables
 * and restores a component tree, and how getAlignment and getColor parse their input. UIManager
 * state is global, so the look-and-feel and the changed keys are saved first and put back
 * afterwards.
 */
package zalderex.transfer.client.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The look resources of Conf, headless. font.face/font.size are not checked: no TrueType font
 * under 100 KB is at hand to ship.
 */
class ConfUITest {
	static {
		// Set in the static initializer, before the tests load any AWT class, so no display is
		// needed.
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	void uiResourcesReachSwing(@TempDir Path dir) throws Exception {
		for (int i = 2; i <= 4; i++) {
			// Each image has its own size, 2 to 4 pixels square, so an icon's width tells which
			// file it came from.
			ImageIO.write(new BufferedImage(i, i, BufferedImage.TYPE_INT_RGB), "png", dir.resolve(i + ".png").toFile());
		}
		Files.write(dir.resolve("ui.properties"), ("lookandfeel=javax.swing.plaf.nimbus.NimbusLookAndFeel\n"
				+ "progress.bar.color.selection.background=FF0000\nprogress.bar.color.selection.foreground=00FF00\n"
				+ "progress.button.select.disabled.color=0000FF\n"
				+ "send.icon=2.png\nsend.icon.over=3.png\nsend.icon.disabled=4.png\n").getBytes(StandardCharsets.ISO_8859_1));
		// Global UIManager defaults changed by loadResources, saved to be restored.
		String[] keys = { "ProgressBar.selectionBackground", "ProgressBar.selectionForeground", "Button.disabledText" };
		Map<String, Object> saved = new HashMap<>();
		for (String k : keys) {
			saved.put(k, UIManager.get(k));
		}
		LookAndFeel laf = UIManager.getLookAndFeel();
		try {
			Conf conf = new Conf(null);
			conf.setDocumentbase(dir.toUri().toURL());
			conf.loadResources("ui");
			assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
			assertEquals(Color.RED, UIManager.getColor(keys[0]));
			assertEquals(Color.GREEN, UIManager.getColor(keys[1]));
			assertEquals(Color.BLUE, UIManager.getColor(keys[2]));

			JButton icon = new JButton();
			conf.loadImageButton(icon, "send");
			assertEquals(2, icon.getIcon().getIconWidth());
			// The over image serves both the rollover and the pressed icon.
			for (Icon i : new Icon[] { icon.getRolloverIcon(), icon.getPressedIcon() }) {
				assertEquals(3, i.getIconWidth());
			}
			assertEquals(4, icon.getDisabledIcon().getIconWidth());
			assertNull(icon.getBorder());
			JButton text = new JButton("Send");
			conf.loadImageButton(text, "send");
			assertEquals(2, text.getIcon().getIconWidth());
			assertNotNull(text.getBorder());
			JButton none = new JButton();
			conf.loadImageButton(none, "cancel");
			// No cancel.icon is in the bundle, so the button stays without an icon.
			assertNull(none.getIcon());
		} finally {
			UIManager.setLookAndFeel(laf);
			saved.forEach(UIManager::put);
		}
	}

	@Test
	void freezeUIDisablesAndRestoresTheTree() {
		Conf conf = new Conf(null);
		conf.getProperties().setProperty("freezeui", "true");
		JPanel root = new JPanel(), child = new JPanel();
		JButton on = new JButton("on"), off = new JButton("off");
		off.setEnabled(false);
		root.add(child);
		child.add(on);
		child.add(off);
		// A null second argument disables the whole tree, including the nested child and its
		// enabled button.
		conf.freezeUI(root, null);
		for (JPanel c : new JPanel[] { root, child }) {
			assertFalse(c.isEnabled());
		}
		assertFalse(on.isEnabled());
		// Restoring with "false" enables again only what was enabled before, so off stays
		// disabled.
		conf.freezeUI(root, "false");
		assertTrue(root.isEnabled() && child.isEnabled() && on.isEnabled());
		assertFalse(off.isEnabled());

		// Matching ignores case; an unknown word or null gives LEFT.
		assertEquals(JLabel.RIGHT, conf.getAlignment("Right"));
		assertEquals(JLabel.CENTER, conf.getAlignment("center"));
		assertEquals(JLabel.LEFT, conf.getAlignment("middle"));
		assertEquals(JLabel.LEFT, conf.getAlignment(null));
		// Only six hex digits without '#' are read; a leading '#' or null gives null.
		assertEquals(new Color(0x12AB34), conf.getColor("12ab34"));
		assertNull(conf.getColor("#12AB34"));
		assertNull(conf.getColor(null));
	}
}
