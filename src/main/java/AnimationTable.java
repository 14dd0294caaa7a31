/**
 * Holds animations for four kinds, created on first use from names listed in /option/ani.txt. load
 * must run before getImage.
 */
public class AnimationTable
{
	Animation[] magicImages;
	String[] magicNames;
	Animation[] npcImages;
	String[] npcNames;
	Animation[] monsterImages;
	String[] monsterNames;
	Animation[] spriteImages;
	String[] spriteNames;
	GameScreen game;

	public AnimationTable(GameScreen game)
	{
		this.game = game;
	}

	/**
	 * kind 0 is monster, 1 npc, 2 magic and 3 sprite. Any other kind gives null.
	 */
	public Animation getImage(int index, int kind)
	{
		if (kind == 0)
		{
			if (this.monsterImages[index] == null)
			{
				this.monsterImages[index] = new Animation(this.monsterNames[index]);
			}

			return this.monsterImages[index];
		}
		else if (kind == 1)
		{
			// npc 0 is swapped for the second-to-last entry on a city map, and for the
			// last entry while the player is transformed. Those two must therefore end the npc list.
			if (index == 0)
			{
				if (GameScreen.canvas.onCityMap)
				{
					index = this.npcImages.length - 2;
				}
				else if (this.game.player.transformActive)
				{
					index = this.npcImages.length - 1;
				}
			}

			if (this.npcImages[index] == null)
			{
				this.npcImages[index] = new Animation(this.npcNames[index]);
			}

			return this.npcImages[index];
		}
		else if (kind == 2)
		{
			if (this.magicImages[index] == null)
			{
				this.magicImages[index] = new Animation(this.magicNames[index]);
			}

			return this.magicImages[index];
		}
		else if (kind == 3)
		{
			if (this.spriteImages[index] == null)
			{
				this.spriteImages[index] = new Animation(this.spriteNames[index]);
			}

			return this.spriteImages[index];
		}
		else
		{
			return null;
		}
	}

	/**
	 * Released entries are nulled so that getImage reloads them. Sprite images stay cached. A kind
	 * that the options file lists no entries for has no array and is skipped.
	 */
	public void releaseImages()
	{
		int i;
		for (i = 0; this.npcImages != null && i < this.npcImages.length; ++i)
		{
			if (this.npcImages[i] != null)
			{
				Animation.release(this.npcImages[i]);
			}

			this.npcImages[i] = null;
		}

		for (i = 0; this.monsterImages != null && i < this.monsterImages.length; ++i)
		{
			if (this.monsterImages[i] != null)
			{
				Animation.release(this.monsterImages[i]);
			}

			this.monsterImages[i] = null;
		}

		for (i = 0; this.magicImages != null && i < this.magicImages.length; ++i)
		{
			if (this.magicImages[i] != null)
			{
				Animation.release(this.magicImages[i]);
			}

			this.magicImages[i] = null;
		}

	}

	public void load(MainCanvas canvas)
	{
		String text = canvas.readText("/option/ani.txt");
		this.npcNames = this.parseNames(text, "npc", this.npcNames);
		if (this.npcNames != null)
		{
			this.npcImages = new Animation[this.npcNames.length];
		}

		this.magicNames = this.parseNames(text, "magic", this.magicNames);
		if (this.magicNames != null)
		{
			this.magicImages = new Animation[this.magicNames.length];
		}

		this.monsterNames = this.parseNames(text, "monster", this.monsterNames);
		if (this.monsterNames != null)
		{
			this.monsterImages = new Animation[this.monsterNames.length];
		}

		this.spriteNames = this.parseNames(text, "sprite", this.spriteNames);
		if (this.spriteNames != null)
		{
			this.spriteImages = new Animation[this.spriteNames.length];
		}

	}

	String[] parseNames(String text, String key, String[] previous)
	{
		int begin = 0;
		int end = 0;
		key = String.valueOf(key);
		int keyPos = text.indexOf(key.concat("Count="), 0);
		if (keyPos == -1)
		{
			return null;
		}
		else
		{
			int lineEnd = text.indexOf("\r\n", keyPos);
			int eqPos = text.indexOf("=", keyPos);
			int count = Integer.parseInt(text.substring(eqPos + 1, lineEnd));
			if (count == 0)
			{
				return null;
			}
			else
			{
				String[] names = new String[count];

				int i;
				for (i = 0; i < count; ++i)
				{
					// Each name comes from the next "@ani=" after the previous line end.
					eqPos = text.indexOf("=", text.indexOf("@ani=", lineEnd));
					lineEnd = text.indexOf("\r\n", eqPos);
					names[i] = text.substring(eqPos + 1, lineEnd);
				}

				return names;
			}
		}
	}
}
