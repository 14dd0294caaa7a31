/*
 * Finds a route across the tile grid by a best-first search in the style of A*, with one Node per
 * tile. findPath clears the shared open and closed lists, then keeps taking the open node with the
 * lowest fCost. When it reaches the goal, it follows parent links back into an array of tile
 * coordinates. Node costs and parents carry over between calls; only the start and newly opened
 * neighbors get fresh values.
 */
import java.util.Vector;

public class PathFinder
{
	GameScreen game;
	Sprite unit;
	/**
	 * Indexed [column][row] and sized from tileMap when the finder is built.
	 */
	Node[][] nodes;
	Vector openList = new Vector();
	Vector closedList = new Vector();

	public PathFinder(GameScreen game, Sprite unit)
	{
		this.game = game;
		this.unit = unit;
		this.nodes = new Node[game.tileMap.mapColumns][game.tileMap.mapRows];

		for (byte col = 0; col < game.tileMap.mapColumns; ++col)
		{
			for (byte row = 0; row < game.tileMap.mapRows; ++row)
			{
				this.nodes[col][row] = new Node(col, row);
			}
		}

	}

	public int[][] findPath(int startX, int startY, int goalX, int goalY)
	{
		// Any negative start or goal coordinate gives null before either list is touched.
		if (startX < 0 | startY < 0 | goalX < 0 | goalY < 0)
		{
			return null;
		}
		else
		{
			this.openList.removeAllElements();
			this.closedList.removeAllElements();
			Node start = this.nodes[startX][startY];
			start.gCost = 0;
			start.hCost = Math.abs(start.x - goalX) + Math.abs(start.y - goalY);
			start.fCost = start.gCost + start.hCost;
			// The start is its own parent, which the walk-back loop treats as the end of the
			// chain.
			start.parent = start;
			this.openList.addElement(start);
			int[][] path = null;

			do
			{
				try
				{
					Node current = this.lowestCostNode(this.openList);
					this.openList.removeElement(current);
					this.closedList.addElement(current);
					int[][] offsets = new int[][]
					{
					{0, -1},
					{-1, 0},
					{1, 0},
					{0, 1},};

					for (int d = 0; d < offsets.length; ++d)
					{
						// Only the four side neighbors are tried, and cells on the outer ring of
						// the map are never entered.
						if (current.y + offsets[d][1] >= 1 && current.y + offsets[d][1] <= this.game.tileMap.mapRows - 2 && current.x + offsets[d][0] >= 1)
						{
							if (current.x + offsets[d][0] > this.game.tileMap.mapColumns - 2)
							{
								continue;
							}

							Node neighbor = this.nodes[current.x + offsets[d][0]][current.y + offsets[d][1]];
							if (this.closedList.contains(neighbor))
							{
								continue;
							}

							if (neighbor.x == 10 && neighbor.y == 7)
							{
								int hits = 0;
								++hits;
							}

							// Blocking is looked up one column and one row below the node
							// coordinates, so node (5,3) checks tile (4,2).
							if (this.game.isTileBlocked(neighbor.x - 1, neighbor.y - 1) != 0)
							{
								continue;
							}

							// Each step adds 16 while hCost counts whole tiles, so the estimate
							// weighs far less than the walked cost.
							int cost = current.gCost;
							if (offsets[d][0] != 0 && offsets[d][1] != 0)
							{
								cost += 32;
							}
							else
							{
								cost += 16;
							}

							if (!this.openList.contains(neighbor))
							{
								this.openList.addElement(neighbor);
								neighbor.parent = current;
								neighbor.gCost = cost;
								neighbor.hCost = Math.abs(neighbor.x - goalX) + Math.abs(neighbor.y - goalY);
								neighbor.fCost = neighbor.gCost + neighbor.hCost;
							}
							else if (cost < current.gCost)
							{
								neighbor.parent = current;
								neighbor.gCost = cost;
								neighbor.hCost = Math.abs(neighbor.x - goalX) + Math.abs(neighbor.y - goalY);
								neighbor.fCost = neighbor.gCost + neighbor.hCost;
							}
						}
					}

					// The goal test runs after neighbors are queued, so the goal counts as reached
					// when it leaves the open list, not when it is first seen.
					if (current.x == goalX && current.y == goalY)
					{
						Vector xs = new Vector();
						Vector ys = new Vector();
						Node node = current;

						// walk back from the goal; the start cell is not included
						while (MainCanvas.running)
						{
							// For start (2,2) and goal (4,2) on a straight line, path becomes
							// {{4,2},{3,2}}, goal first with the start left out.
							if (node.x == startX && node.y == startY || node.parent == node)
							{
								break;
							}

							xs.addElement(new Integer(node.x));
							ys.addElement(new Integer(node.y));
							node = node.parent;
						}

						path = new int[xs.size()][2];

						for (int k = 0; k < xs.size(); ++k)
						{
							path[k][0] = ((Integer) xs.elementAt(k)).intValue();
							path[k][1] = ((Integer) ys.elementAt(k)).intValue();
						}

						xs = null;
						ys = null;
						break;
					}

					// An exhausted open list means no route, and path stays null.
					if (this.openList.isEmpty())
					{
						break;
					}
				}
				catch (Exception e)
				{
					// Any exception ends the search, which then returns null.
					e.printStackTrace();
					break;
				}
			}
			while (MainCanvas.running);

			return path;
		}
	}

	public Node lowestCostNode(Vector list)
	{
		// On a tie the earliest node in list order wins, and an empty list gives null.
		int best = Integer.MAX_VALUE;
		Node result = null;

		for (int i = 0; i < list.size(); ++i)
		{
			int cost = ((Node) list.elementAt(i)).fCost;
			if (best > cost)
			{
				result = (Node) list.elementAt(i);
				best = cost;
			}
		}

		return result;
	}

	public void pickBest(Vector list)
	{
		int best = Integer.MAX_VALUE;
		Node result = null;

		for (int i = 0; i < list.size(); ++i)
		{
			int cost = ((Node) list.elementAt(i)).fCost;
			if (best > cost)
			{
				result = (Node) list.elementAt(i);
				best = cost;
			}
		}

	}

	/**
	 * One grid cell, where fCost = gCost + hCost as set by findPath.
	 */
	class Node
	{
		public int x;
		public int y;
		public Node parent;
		public int gCost = 0;
		public int hCost = 0;
		public int fCost = 0;

		public Node(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}
}
