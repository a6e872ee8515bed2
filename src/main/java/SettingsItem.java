/*
 * Renders and edits a settings row in which coins buy upgrade levels that stay pending until
 * committed. All rows share static pending copies of GameState.flagA, flagB, medalsA and medalsB,
 * the mode cursor and the spent counter. handleKey moves the cursor and changes a pending level
 * and the coin count, paint compares pending with stored levels to choose bar icons, and
 * saveSettings copies pending into GameState. Each new row calls loadSettings, which refunds spent
 * coins and reloads the pending copies.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One row of the settings screen. Modes 0 to 7 step through eight pending levels, each in 0..6,
 * and every raised level spends one of the GameState.coins.
 */
public final class SettingsItem extends MenuItem
{
	
	/**
	 * This is static, so all rows share one cursor. Mode 0 is flagA, 1 is flagB, and 2 to 7
	 * alternate medalsA and medalsB for index 0, 1 and 2.
	 */
	public static byte mode = 0;

	public SettingsItem(String aName, int anIcon,Container aForm)
	{
		// Action 48 makes hasAction true for every settings row.
		super(aName, anIcon, aForm, 48);
		// Every new row reloads the pending levels from GameState, which drops any change not yet
		// saved and gives back the coins it spent.
		loadSettings();
		iconId=anIcon;
		// paint draws this title itself and never calls MenuItem.paint, so the layout built by the
		// super constructor is not drawn.
		title=aName;
		setAttribute(7, 0);
	}

	/**
	 * Refunding spent before copying makes a reload cost nothing: with flagA stored at 2, pending
	 * raised to 4, spent 2 and coins 3, the call leaves coins 5, spent 0 and pendingFlagA 2.
	 */
	private static void loadSettings()
	{
		GameState.coins += spent;
		spent = 0;
		pendingFlagA = GameState.flagA;
		pendingFlagB = GameState.flagB;
		pendingMedalsB[0] = GameState.medalsB[0];
		pendingMedalsB[1] = GameState.medalsB[1];
		pendingMedalsB[2] = GameState.medalsB[2];
		pendingMedalsA[0] = GameState.medalsA[0];
		pendingMedalsA[1] = GameState.medalsA[1];
		pendingMedalsA[2] = GameState.medalsA[2];
	}

	public static void saveSettings()
	{
		GameState.flagA = pendingFlagA;
		GameState.flagB = pendingFlagB;
		GameState.medalsA[0] = pendingMedalsA[0];
		GameState.medalsA[1] = pendingMedalsA[1];
		GameState.medalsA[2] = pendingMedalsA[2];
		GameState.medalsB[0] = pendingMedalsB[0];
		GameState.medalsB[1] = pendingMedalsB[1];
		GameState.medalsB[2] = pendingMedalsB[2];
		// Clearing spent makes the coins already taken permanent, since a later loadSettings has
		// nothing to refund.
		spent = 0;
	}

	public final void paint(int x, int y, boolean inFocus)
	{
		Graphics g = Gui.getGraphics();
		Gui.setFont(23, 3);
		int nameWidth;
		nameWidth = Gui.measureText(Gui.currentFont(), title, 0, title.length());
		int textLineWidth = Gui.screenWidth;
		// barBorder is the wider of strings 53 and 54 plus 4, so those labels, drawn left-anchored
		// at textLineWidth minus barBorder, end at least 4 pixels before the right edge; widths 40
		// and 46 give 50.
		int barBorder = (Gui.measureText(Gui.currentFont(), Gui.getString(53), 0, Gui.getString(53).length()) <= Gui.measureText(Gui.currentFont(), Gui.getString(54), 0, Gui.getString(54).length()) ? Gui.measureText(Gui.currentFont(), Gui.getString(54), 0, Gui.getString(54).length()) + 4 : Gui.measureText(Gui.currentFont(), Gui.getString(53), 0, Gui.getString(53).length()) + 4);
		//LineAndBackgroundcolors
		if(inFocus)
			g.setColor(0x535683);
		else
			g.setColor(0x333453);
		//End LineAndBackgroundcolors

		//UpperSlot
		g.fillRect(x, y, nameWidth + 18+19, 12+1);
		//LowerSlot, TextArea+Selectionbars
		g.fillRect(x, y+9+2, textLineWidth, 24);
		// Icon 337 when focused or 336 otherwise is drawn where the upper slot's width ends.
		Gui.drawIcon(nameWidth + 18+19, y, (inFocus) ?337: 336);
		//End UpperSlot
		
		if(iconId>-1)
		{
			Gui.drawIcon(x + 2, y + 2, iconId);
			// With an icon the title starts at x 37, past the icon; without one it starts at x 2,
			// two pixels lower.
			Gui.drawString(title, 0, title.length(), 18+19, y, Graphics.TOP | Graphics.LEFT);
		} else
		{
			//TextonSettingsslot
			Gui.drawString(title, 0, title.length(), 2, y+2, Graphics.TOP | Graphics.LEFT);
			//EndTextonSettingsslot
		}
		// Two rows of six bars: the pending value against the stored one
		int bars = 6;
		// The title picks which pair of levels the row shows: string 47 shows flagA and flagB
		// (modes 0 and 1), and strings 48, 49 and 50 show index 0, 1 and 2 of medalsA and medalsB
		// (modes 2 to 7).
		if(title == Gui.getString(47))
		{
			for(int bar = 0; bar < bars; bar++)
			{
				int upperIcon;
				if(mode == 0)
				{
					// Stored levels get 335, levels raised since then get 334 and anything above
					// the pending level gets 331. In the active row the next affordable bar gets
					// 332 and the rest get 333. For example, stored 2, pending 4 and coins above 0
					// give 335,335,334,334,332,333.
					if(pendingFlagA >= bar + 1)
						upperIcon = (GameState.flagA < bar + 1 ? 334 : 335);
					else
					if(bar == pendingFlagA && GameState.coins > 0)
						upperIcon = 332;
					else
						upperIcon = 333;
				} else
				{
					// Outside its mode every bar above the pending level gets 331, so the 332
					// marker appears only in the row being edited; stored 2 and pending 4 give
					// 335,335,334,334,331,331.
					upperIcon = ((pendingFlagA < bar + 1) ? 331 : ((GameState.flagA < bar + 1) ? 334 : 335));
				}

				// Bars are 9 pixels apart starting at x 41; the upper row is at y plus 15 and the
				// lower at y plus 24.
				Gui.drawIcon(41 + bar * 9, y + 11 + 4, upperIcon);
				int lowerIcon;
				if(mode == 1)
				{
					if(pendingFlagB >= bar + 1)
						lowerIcon = (GameState.flagB < bar + 1 ? 334 : 335);
					else
					if(bar == pendingFlagB && GameState.coins > 0)
						lowerIcon = 332;
					else
						lowerIcon = 333;
				} else
				{
					lowerIcon = ((pendingFlagB < bar + 1) ? 331 : ((GameState.flagB < bar + 1) ? 334 : 335));
				}

				Gui.drawIcon(41 + bar * 9, y + 11 + 4 + 7 + 2, lowerIcon);
			}
			// The first row draws labels 51 and 52 and returns, so labels 53 and 54 appear only
			// on the bar rows.
			Gui.drawString(Gui.getString(51), 0, Gui.getString(51).length(), textLineWidth - barBorder, y + 11, Graphics.TOP | Graphics.LEFT);
			Gui.drawString(Gui.getString(52), 0, Gui.getString(52).length(), textLineWidth - barBorder, y + 35 - 2, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}
		if(title == Gui.getString(48))
		{
			for(int bar = 0; bar < bars; bar++)
			{
				int upperIcon;
				// Same scheme as the first row, with index 0 of medalsA on top and index 0 of
				// medalsB below.
				if(mode == 2)
				{
					if(pendingMedalsA[0] >= bar + 1)
						upperIcon = (GameState.medalsA[0] < bar + 1 ? 334 : 335);
					else
					if(bar == pendingMedalsA[0] && GameState.coins > 0)
						upperIcon = 332;
					else
						upperIcon = 333;
				} else
				{
					upperIcon = ((pendingMedalsA[0] < bar + 1) ? 331 : ((GameState.medalsA[0] < bar + 1) ? 334 : 335));
				}

				Gui.drawIcon(41 + bar * 9, y + 11 + 4, upperIcon);
				int lowerIcon;
				if(mode == 3)
				{
					if(pendingMedalsB[0] >= bar + 1)
						lowerIcon = (GameState.medalsB[0] < bar + 1 ? 334 : 335);
					else
					if(bar == pendingMedalsB[0] && GameState.coins > 0)
						lowerIcon = 332;
					else
						lowerIcon = 333;
				} else
				{
					lowerIcon = ((pendingMedalsB[0] < bar + 1) ? 331 : ((GameState.medalsB[0] < bar + 1) ? 334 : 335));
				}

				Gui.drawIcon(41 + bar * 9, y + 11 + 4 + 7 + 2, lowerIcon);
			}

		} else
		if(title == Gui.getString(49))
		{
			for(int bar = 0; bar < bars; bar++)
			{
				int upperIcon;
				if(mode == 4)
				{
					if(pendingMedalsA[1] >= bar + 1)
						upperIcon = (GameState.medalsA[1] < bar + 1 ? 334 : 335);
					else
					if(bar == pendingMedalsA[1] && GameState.coins > 0)
						upperIcon = 332;
					else
						upperIcon = 333;
				} else
				{
					upperIcon = ((pendingMedalsA[1] < bar + 1) ? 331 : ((GameState.medalsA[1] < bar + 1) ? 334 : 335));
				}

				Gui.drawIcon(41 + bar * 9, y + 11 + 4, upperIcon);
				int lowerIcon;
				if(mode == 5)
				{
					if(pendingMedalsB[1] >= bar + 1)
						lowerIcon = (GameState.medalsB[1] < bar + 1 ? 334 : 335);
					else
					if(bar == pendingMedalsB[1] && GameState.coins > 0)
						lowerIcon = 332;
					else
						lowerIcon = 333;
				} else
				{
					lowerIcon = ((pendingMedalsB[1] < bar + 1) ? 331 : ((GameState.medalsB[1] < bar + 1) ? 334 : 335));
				}

				Gui.drawIcon(41 + bar * 9, y + 11 + 4 + 7 + 2, lowerIcon);
			}

		} else
		if(title == Gui.getString(50))
		{
			for(int bar = 0; bar < bars; bar++)
			{
				int upperIcon;
				if(mode == 6)
				{
					if(pendingMedalsA[2] >= bar + 1)
						upperIcon = (GameState.medalsA[2] < bar + 1 ? 334 : 335);
					else
					if(bar == pendingMedalsA[2] && GameState.coins > 0)
						upperIcon = 332;
					else
						upperIcon = 333;
				} else
				{
					upperIcon = ((pendingMedalsA[2] < bar + 1) ? 331 : ((GameState.medalsA[2] < bar + 1) ? 334 : 335));
				}

				Gui.drawIcon(41 + bar * 9, y + 11 + 4, upperIcon);
				int lowerIcon;
				if(mode == 7)
				{
					if(pendingMedalsB[2] >= bar + 1)
						lowerIcon = (GameState.medalsB[2] < bar + 1 ? 334 : 335);
					else
					if(bar == pendingMedalsB[2] && GameState.coins > 0)
						lowerIcon = 332;
					else
						lowerIcon = 333;
				} else
				{
					lowerIcon = ((pendingMedalsB[2] < bar + 1) ? 331 : ((GameState.medalsB[2] < bar + 1) ? 334 : 335));
				}

				Gui.drawIcon(41 + bar * 9, y + 11 + 4 + 7 + 2, lowerIcon);
			}

		}
		//EnddrawingstateItems of Settings
		Gui.drawString(Gui.getString(53), 0, Gui.getString(53).length(), textLineWidth - barBorder, y + 11, Graphics.TOP | Graphics.LEFT);
		// Label 54 is bottom-anchored at y plus 33, so it ends 2 pixels above the bottom of the
		// lower slot, which spans y plus 11 to y plus 35.
		Gui.drawString(Gui.getString(54), 0, Gui.getString(54).length(), textLineWidth - barBorder, y + 35 - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * rc is true when a forward key leaves mode odd or a back key leaves it even and above 0:
	 * forward from 2 gives 3 and true, forward again gives 4 and false, back from 3 gives 2 and
	 * true, back from 1 gives 0 and false. At 7 a forward key keeps 7 and still returns true.
	 */
	public final boolean handleKey(int key)
	{
		boolean rc = false;
		// Snapshot of coins before the key, so the last step can add the net change to spent.
		byte coins = GameState.coins;
		switch(key)
		{
		case 2:
		case 18:
			if(mode < 7)
				mode++;
			if(mode % 2 != 0)
				rc = true;
			break;

		case 1:
		case 12:
			if(mode > 0)
				mode--;
			if(mode % 2 == 0 && mode > 0)
				rc = true;
			break;

		case 4:
		case 16:
			// Raising needs a coin, and each level stops at 6.
			if(GameState.coins <= 0)
				break;
			// Only the branch for the current mode can apply; at level 6 it fails and no coin is
			// taken, as the remaining branches test other modes.
			if(mode == 0 && pendingFlagA < 6)
			{
				pendingFlagA++;
				GameState.coins--;
			} else
			if(mode == 1 && pendingFlagB < 6)
			{
				pendingFlagB++;
				GameState.coins--;
			} else
			if(mode == 2 && pendingMedalsA[0] < 6)
			{
				pendingMedalsA[0]++;
				GameState.coins--;
			} else
			if(mode == 3 && pendingMedalsB[0] < 6)
			{
				pendingMedalsB[0]++;
				GameState.coins--;
			} else
			if(mode == 4 && pendingMedalsA[1] < 6)
			{
				pendingMedalsA[1]++;
				GameState.coins--;
			} else
			if(mode == 5 && pendingMedalsB[1] < 6)
			{
				pendingMedalsB[1]++;
				GameState.coins--;
			} else
			if(mode == 6 && pendingMedalsA[2] < 6)
			{
				pendingMedalsA[2]++;
				GameState.coins--;
			} else
			if(mode == 7 && pendingMedalsB[2] < 6)
			{
				pendingMedalsB[2]++;
				GameState.coins--;
			}
			break;

		case 3:
		case 14:
			// A level can only drop back to its stored value, which refunds the coin, so saved
			// levels cannot be lowered here.
			if(mode == 0 && pendingFlagA > GameState.flagA)
			{
				pendingFlagA--;
				GameState.coins++;
			} else
			if(mode == 1 && pendingFlagB > GameState.flagB)
			{
				pendingFlagB--;
				GameState.coins++;
			} else
			if(mode == 2 && pendingMedalsA[0] > GameState.medalsA[0])
			{
				pendingMedalsA[0]--;
				GameState.coins++;
			} else
			if(mode == 3 && pendingMedalsB[0] > GameState.medalsB[0])
			{
				pendingMedalsB[0]--;
				GameState.coins++;
			} else
			if(mode == 4 && pendingMedalsA[1] > GameState.medalsA[1])
			{
				pendingMedalsA[1]--;
				GameState.coins++;
			} else
			if(mode == 5 && pendingMedalsB[1] > GameState.medalsB[1])
			{
				pendingMedalsB[1]--;
				GameState.coins++;
			} else
			if(mode == 6 && pendingMedalsA[2] > GameState.medalsA[2])
			{
				pendingMedalsA[2]--;
				GameState.coins++;
			} else
			if(mode == 7 && pendingMedalsB[2] > GameState.medalsB[2])
			{
				pendingMedalsB[2]--;
				GameState.coins++;
			}
			break;


		case 15:
		case 5:
		case 7:
			// Committing leaves coins unchanged, so spent stays 0 after the update at the end.
			saveSettings();
			break;
		default:
			break;
		}
		// Raising adds 1 to spent, lowering subtracts 1 and a key that changes nothing adds 0, so
		// spent follows the coins held in pending levels.
		spent += coins - GameState.coins;
		return rc;
	}

	/**
	 * Initialised from GameState when the class loads, so pending levels match the stored ones
	 * even before any row is built.
	 */
	private static byte pendingFlagA = GameState.flagA;
	private static byte pendingFlagB = GameState.flagB;
	private String title;
	private static byte pendingMedalsA[] = {
		GameState.medalsA[0], GameState.medalsA[1], GameState.medalsA[2]
	};
	private static byte pendingMedalsB[] = {
		GameState.medalsB[0], GameState.medalsB[1], GameState.medalsB[2]
	};
	private int iconId;
	/**
	 * Coins spent on pending levels that are not saved yet.
	 */
	private static byte spent;

}
