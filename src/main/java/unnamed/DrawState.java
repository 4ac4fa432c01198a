package unnamed;

final class DrawState
{
	public int x;
	public int y;
	public short type;
	public int width;
	public int height;
	public int dx;
	public int dy;

	public DrawState()
	{
		x = 0;
		y = 0;
		type = 0;
		width = 0;
		height = 0;
		dx = 0;
		dy = 0;
	}
}
