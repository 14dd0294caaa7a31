/**
 * Holds animations for four kinds, created on first use from names listed in /option/ani.txt. load
 * must run before getAnimation.
 */
public class AnimationTable
{
	Animation[] magicAnimations;
	String[] magicNames;
	Animation[] npcAnimations;
	String[] npcNames;
	Animation[] monsterAnimations;
	String[] monsterNames;
	Animation[] spriteAnimations;
	String[] spriteNames;
	GameScreen game;

	public AnimationTable(GameScreen game)
	{
		this.game = game;
	}

	/**
	 * kind 0 is monster, 1 npc, 2 magic and 3 sprite. Any other kind gives null.
	 */
	public Animation getAnimation(int index, int kind)
	{
		if (kind == 0)
		{
			if (this.monsterAnimations[index] == null)
			{
				this.monsterAnimations[index] = new Animation(this.monsterNames[index]);
			}

			return this.monsterAnimations[index];
		}
		else if (kind == 1)
		{
			// npc 0 is swapped for the second-to-last entry on a city map, and for the
			// last entry while the player is transformed. Those two must therefore end the npc list.
			if (index == 0)
			{
				if (GameScreen.canvas.onCityMap)
				{
					index = this.npcAnimations.length - 2;
				}
				else if (this.game.player.transformActive)
				{
					index = this.npcAnimations.length - 1;
				}
			}

			if (this.npcAnimations[index] == null)
			{
				this.npcAnimations[index] = new Animation(this.npcNames[index]);
			}

			return this.npcAnimations[index];
		}
		else if (kind == 2)
		{
			if (this.magicAnimations[index] == null)
			{
				this.magicAnimations[index] = new Animation(this.magicNames[index]);
			}

			return this.magicAnimations[index];
		}
		else if (kind == 3)
		{
			if (this.spriteAnimations[index] == null)
			{
				this.spriteAnimations[index] = new Animation(this.spriteNames[index]);
			}

			return this.spriteAnimations[index];
		}
		else
		{
			return null;
		}
	}

	/**
	 * Released entries are nulled so that getAnimation reloads them. Sprite animations stay cached.
	 * A kind that the options file lists no entries for has no array and is skipped.
	 */
	public void releaseAnimations()
	{
		int i;
		for (i = 0; this.npcAnimations != null && i < this.npcAnimations.length; ++i)
		{
			if (this.npcAnimations[i] != null)
			{
				Animation.release(this.npcAnimations[i]);
			}

			this.npcAnimations[i] = null;
		}

		for (i = 0; this.monsterAnimations != null && i < this.monsterAnimations.length; ++i)
		{
			if (this.monsterAnimations[i] != null)
			{
				Animation.release(this.monsterAnimations[i]);
			}

			this.monsterAnimations[i] = null;
		}

		for (i = 0; this.magicAnimations != null && i < this.magicAnimations.length; ++i)
		{
			if (this.magicAnimations[i] != null)
			{
				Animation.release(this.magicAnimations[i]);
			}

			this.magicAnimations[i] = null;
		}

	}

	public void load(MainCanvas canvas)
	{
		String text = canvas.readText("/option/ani.txt");
		this.npcNames = this.parseNames(text, "npc", this.npcNames);
		if (this.npcNames != null)
		{
			this.npcAnimations = new Animation[this.npcNames.length];
		}

		this.magicNames = this.parseNames(text, "magic", this.magicNames);
		if (this.magicNames != null)
		{
			this.magicAnimations = new Animation[this.magicNames.length];
		}

		this.monsterNames = this.parseNames(text, "monster", this.monsterNames);
		if (this.monsterNames != null)
		{
			this.monsterAnimations = new Animation[this.monsterNames.length];
		}

		this.spriteNames = this.parseNames(text, "sprite", this.spriteNames);
		if (this.spriteNames != null)
		{
			this.spriteAnimations = new Animation[this.spriteNames.length];
		}

	}

	String[] parseNames(String text, String key, String[] previous)
	{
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
