// How far a player is from the ball: the larger of the distances between their centres along x and y.
public final class PieceDistance {
    public static int distance(Piece piece, Cursor ball) {
        return Piece.distanceTo(piece, ball.getX(), ball.getY());
    }
}
