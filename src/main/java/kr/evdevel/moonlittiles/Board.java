/*
 * Builds and queries a tile-matching board in which 2x2 tiles sit on stacked layers and are
 * cleared in pairs of the same face. generate packs difficulty and the compact flag into the seed,
 * then uses a Random built from that seed to pick a layout shape. It builds positions with layout,
 * checks them with validateGeometry, and assigns paired faces through distribute. free, open and
 * pairs read the shared tiles list and its removed flags. reshuffle and search toggle those flags
 * while looking for a full removal order, then lay faces along that order.
 */
package kr.evdevel.moonlittiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class Board {
  /**
   * Ordinal order matters: canonicalSeed stores it in two seed bits, and layout uses it as the
   * count of upper layers (EASY none, MASTER three).
   */
  public enum Difficulty {
    EASY("초급", 720, 12, 8, 5, 1), MEDIUM("중급", 540, 8, 5, 3, 2),
    HARD("고급", 420, 5, 3, 2, 3), MASTER("달인", 300, 3, 2, 1, 4);
    public final String label; public final int seconds, matchSeconds, hints, shuffles, multiplier;
    Difficulty(String label, int seconds, int matchSeconds, int hints, int shuffles, int multiplier) {
      this.label=label; this.seconds=seconds; this.matchSeconds=matchSeconds; this.hints=hints;
      this.shuffles=shuffles; this.multiplier=multiplier;
    }
  }
  public enum TileType {
    MAN_1, MAN_2, MAN_3, MAN_4, MAN_5, MAN_6, MAN_7, MAN_8, MAN_9,
    DOT_1, DOT_2, DOT_3, DOT_4, DOT_5, DOT_6, DOT_7, DOT_8, DOT_9,
    BAMBOO_1, BAMBOO_2, BAMBOO_3, BAMBOO_4, BAMBOO_5, BAMBOO_6, BAMBOO_7, BAMBOO_8, BAMBOO_9,
    EAST, SOUTH, WEST, NORTH, RED, GREEN, WHITE;
    /**
     * Locale.ROOT keeps lowercasing independent of the device locale, so MAN_1 always maps to
     * "tile_man_1".
     */
    public String asset() { return "tile_" + name().toLowerCase(Locale.ROOT); }
  }
  public static final class Position {
    /**
     * Coordinates are in half-tile cells, so each tile covers a 2x2 cell square and row neighbours
     * sit 2 apart.
     */
    public final int id, x, y, z, width = 2, height = 2;
    public Position(int id, int x, int y, int z) { this.id = id; this.x = x; this.y = y; this.z = z; }
    /**
     * Sorts by layer, then row, then column; z=1, y=2, x=4 gives 100204, which holds while x stays
     * below 100 and y below 1000.
     */
    public int drawOrder() { return z * 100000 + y * 100 + x; }
  }
  public static final class Tile {
    public final Position position; public TileType type; public boolean removed;
    public Tile(Position position, TileType type) { this.position = position; this.type = type; }
  }
  public static final String[] LAYOUTS = {"계단","피라미드","날개","섬","비대칭","중앙","좌우 확장","돌출","다층"};
  public final long seed; public final Difficulty difficulty; public final String layout; public final List<Tile> tiles;
  public final boolean legacyLayout;
  private Board(long seed, Difficulty difficulty, String layout, List<Tile> tiles, boolean legacyLayout) {
    this.seed = seed; this.difficulty = difficulty; this.layout = layout; this.tiles = tiles; this.legacyLayout = legacyLayout;
  }

  /**
   * Half-open intervals, so edges that only touch do not overlap: overlap(0,2,2,2) compares 2 < 2
   * and is false.
   */
  public static boolean overlap(int a, int as, int b, int bs) { return Math.max(a,b) < Math.min(a+as,b+bs); }
  // A tile is free when nothing lies on top of it and at least one horizontal side is open.
  public static boolean free(List<Tile> all, Tile t) {
    if (t.removed) return false;
    Position p = t.position; boolean left=false,right=false;
    for (Tile other : all) {
      if (other == t || other.removed) continue; Position q = other.position;
      boolean yClose = overlap(p.y,p.height,q.y,q.height);
      // Any higher tile covering part of this one blocks it, even one two layers up.
      if (q.z > p.z && yClose
          && overlap(p.x,p.width,q.x,q.width)) return false;
      if (q.z == p.z && yClose) {
        // A side counts as closed only by a same-layer tile whose edge touches exactly and whose
        // rows overlap by at least one cell, so half-offset rows still close a side.
        left |= q.x + q.width == p.x; right |= p.x + p.width == q.x;
      }
    }
    return !left || !right;
  }
  public List<Tile> open() {
    List<Tile> result = new ArrayList<>();
    for (Tile tile : tiles) if (free(tiles,tile)) result.add(tile);
    return result;
  }
  /**
   * Lists every unordered pair of open tiles sharing a face, as position ids; three open tiles of
   * one face give three pairs.
   */
  public List<int[]> pairs() {
    List<Tile> open = open(); List<int[]> result = new ArrayList<>();
    for (int i=0;i<open.size();i++) for (int j=i+1;j<open.size();j++)
      if (open.get(i).type == open.get(j).type) result.add(new int[] { open.get(i).position.id, open.get(j).position.id });
    return result;
  }
  public int remaining() { int n=0; for (Tile t : tiles) if (!t.removed) n++; return n; }
  /**
   * Works because add assigns each position id as its list index and generate keeps tiles in that
   * order.
   */
  public Tile tile(int id) { return tiles.get(id); }

  public static Board generate(long seed, Difficulty difficulty, boolean compact) {
    return generate(seed,difficulty,compact,false);
  }
  static Board generate(long seed, Difficulty difficulty, boolean compact, boolean legacyLayout) {
    long canonical = canonicalSeed(seed,difficulty,compact);
    Random rng = new Random(canonical);
    // The layout is drawn first, so one canonical seed always gives the same shape and then the
    // same faces.
    int layoutIndex = rng.nextInt(LAYOUTS.length);
    List<Position> positions = layout(difficulty,layoutIndex,compact,legacyLayout);
    validateGeometry(positions);
    List<Tile> tiles = new ArrayList<>();
    // WHITE is only a placeholder until distribute assigns real faces.
    for (Position p : positions) tiles.add(new Tile(p,TileType.WHITE));
    Board board = new Board(canonical,difficulty,LAYOUTS[layoutIndex],tiles,legacyLayout);
    List<TileType> types = new ArrayList<>(Arrays.asList(TileType.values()));
    Collections.shuffle(types,rng); List<TileType> pairs=new ArrayList<>();
    // One face per pair, cycling through the shuffled 34 types; for example, 72 pairs use every
    // type twice plus four types a third time.
    for (int i=0;i<tiles.size()/2;i++){TileType t=types.get(i%types.size()); pairs.add(t); pairs.add(t);}
    board.distribute(pairs,rng);
    return board;
  }
  // The low three bits of the seed carry the difficulty (bits 1-2) and the compact flag (bit 0).
  public static long canonicalSeed(long requested, Difficulty difficulty, boolean compact) {
    // Example: requested 1000, HARD (ordinal 2), compact true gives (1000 & ~7) | 4 | 1 = 1005.
    return (requested & ~7L) | ((long) difficulty.ordinal() << 1) | (compact?1L:0L);
  }
  /**
   * Reads bits 1-2: 1005 & 7 is 5, shifted right gives 2, which is HARD.
   */
  public static Difficulty seedDifficulty(long seed) { return Difficulty.values()[(int)(seed & 7L) >> 1]; }

  static List<Position> layout(Difficulty difficulty, int type, boolean compact) {
    return layout(difficulty,type,compact,false);
  }
  static List<Position> layout(Difficulty difficulty, int type, boolean compact, boolean legacyLayout) {
    ArrayList<Position> result = new ArrayList<>();
    int width = difficulty == Difficulty.EASY ? 8
        : difficulty == Difficulty.MEDIUM ? 10
            : difficulty == Difficulty.HARD ? 14
                : legacyLayout ? 18 : 16;
    // For example, MASTER compact is 16 - 4 = 12 tiles per row.
    if (compact) width -= difficulty.ordinal() >= Difficulty.HARD.ordinal() ? 4 : 2;
    int height = legacyLayout ? 4
        : difficulty == Difficulty.MASTER ? 6
            : difficulty == Difficulty.HARD ? 5 : 4;
    for (int y=0;y<height;y++) {
      int rowWidth = width;
      int left = 0;
      // Rows are grouped into four bands regardless of the board height.
      int band = y * 3 / (height - 1);
      switch (type) {
        case 0 -> {
          rowWidth -= new int[] { 4, 2, 0, 2 }[band];
          left = 2 * band;
        }
        case 4 -> {
          rowWidth -= new int[] { 2, 0, 4, 2 }[band];
          left = new int[] { 0, 1, 5, 2 }[band];
        }
        // The pyramid grows by two tiles per band, from width-6 up to the full width.
        case 1 -> rowWidth = width - 6 + band * 2;
        case 5, 8 -> rowWidth -= switch (band) {
          case 0, 3 -> type==5 ? 6 : 2; default -> 0;
        };
        case 2 -> rowWidth -= switch (band) { case 1,2 -> 4; default -> 0; };
        case 7 -> { rowWidth -= new int[] { 4, 0, 2, 4 }[band];
                    left = new int[] { 4, 0, 2, 4 }[band]; }
        case 6 -> { rowWidth -= band % 2 == 0 ? 0 : 4;
                    left = band % 2 == 0 ? 0 : 3; }
        default -> {}
      }
      // Keeps at least one pair per row even when the shape subtracts more than the row width.
      rowWidth = Math.max(2,rowWidth);
      // width - rowWidth cells is half the missing span, so these shapes are centred.
      if (type == 1 || type == 5 || type == 8) left = width - rowWidth;
      for (int x=0;x<rowWidth;x++) {
        // Opens a gap before the second half of the row: 3 cells for type 3, and 8 cells in the
        // middle bands of type 2.
        int shift = type == 3 ? 3 : type == 2 && (band==1||band==2) ? 8 : 0;
        add(result,left+x*2+(x>=rowWidth/2 ? shift : 0),y*2,0);
      }
    }
    // Upper rows start one cell lower than the rows below, and odd layers shift one cell sideways.
    // Each upper tile therefore straddles up to four tiles below.
    for (int layer=1; layer<=difficulty.ordinal(); layer++)
      for (int y=layer; y<=(height-1)*2-layer; y+=2) {
        ArrayList<Integer> slots = new ArrayList<>();
        // Scans past the full row span so that tiles moved right by a gap shift can still be
        // covered.
        for (int x=layer%2; x<=width*2+6; x+=2)
          if (supported(result,x,y,layer)) slots.add(x);
        // Takes an even count, so each layer stays even for validateGeometry, capped at width -
        // 4*layer but at least 2. For example, 9 slots with a cap of 6 take 6, starting at index
        // (9-6)/2 = 1 to centre them. No slots gives 0.
        int count = Math.min(slots.size()/2*2,Math.max(2,width-layer*4));
        int start = (slots.size()-count)/2;
        for (int i=0;i<count;i++) add(result,slots.get(start+i),y,layer);
      }
    return result;
  }
  static void add(List<Position> list, int x, int y, int z) {
    list.add(new Position(list.size(),x,y,z));
  }
  // Every cell of a tile on layer z must rest on some tile of layer z-1.
  static boolean supported(List<Position> list, int x, int y, int z) {
    for (int dx=0; dx<2; dx++) for (int dy=0; dy<2; dy++) {
      boolean found=false;
      // Each cell may rest on a different lower tile; only full coverage is required.
      for (Position p : list) if (p.z == z-1 && x+dx>=p.x && x+dx<p.x+2 && y+dy>=p.y && y+dy<p.y+2) found=true;
      if (!found) return false;
    }
    return true;
  }
  public static void validateGeometry(List<Position> positions) {
    if (positions.isEmpty() || positions.size()%2 != 0) throw new IllegalArgumentException("Even nonempty layout required");
    Map<Integer,Integer> counts=new HashMap<>(); for(Position p:positions)counts.put(p.z,counts.getOrDefault(p.z,0)+1);
    // Each layer needs an even count; search only pairs tiles on the same layer.
    for(int c:counts.values()) if(c%2!=0) throw new IllegalArgumentException("Even layer required");
    Set<Integer> ids=new HashSet<>();
    for (Position p : positions) {
      if (!ids.add(p.id) || p.z<0) throw new IllegalArgumentException("Duplicate ID/layer");
      for(Position q:positions) if(p != q && p.z==q.z && overlap(p.x,2,q.x,2) && overlap(p.y,2,q.y,2))
        throw new IllegalArgumentException("Overlapping peers");
      if(p.z>0 && !supported(positions,p.x,p.y,p.z)) throw new IllegalArgumentException("Unsupported upper tile");
    }
  }
  /**
   * Uses an unseeded Random, so the result cannot be reproduced from the board seed; removed tiles
   * keep their faces.
   */
  void randomizeFaces() {
    List<TileType> faces = new ArrayList<>();
    for (Tile tile : tiles) if (!tile.removed) faces.add(tile.type);
    distribute(faces,new Random());
  }
  public void reshuffle(long seed) {
    // faces ends up with one entry per pair still on the board, so every face must appear an even
    // number of times.
    List<TileType> faces = new ArrayList<>(); int[] counts = new int[TileType.values().length];
    for (Tile tile : tiles) if (!tile.removed) counts[tile.type.ordinal()]++;
    for (TileType type : TileType.values()) {
      if (counts[type.ordinal()] % 2 != 0) throw new IllegalStateException("Odd type count");
      for (int i=0; i<counts[type.ordinal()] / 2; i++) faces.add(type);
    }
    Random rng = new Random(seed);
    // Every tile is restored so that search plans a full clearing order from the complete board.
    for (Tile tile : tiles) tile.removed = false;
    List<int[]> path = new ArrayList<>();
    // search ignores faces and pairs only open tiles on the same layer. It resets every flag on
    // return, so the next line re-applies removals.
    if (!search(rng,path,new HashSet<>())) throw new IllegalStateException("No geometric removal path");
    // The tiles of the first k steps are marked removed, where k is the path length minus the pair
    // count. For example, 144 tiles with 100 left gives a 72-step path and k = 22.
    for (int i=0; i<path.size() - faces.size(); i++) for (int id : path.get(i)) tile(id).removed=true;
    Collections.shuffle(faces,rng);
    List<TileType> paired = new ArrayList<>();
    for (TileType type : faces) { paired.add(type); paired.add(type); }
    // The faces are laid along the rest of the path, a pair per step, so that order clears the board.
    int next=0; for (int i=path.size() - faces.size(); i<path.size(); i++) for (int id : path.get(i)) tile(id).type=paired.get(next++);
  }
  private void distribute(List<TileType> faces, Random rng) {
    Collections.shuffle(faces,rng);
    // Expects exactly one face per tile still on the board.
    int i=0; for (Tile tile : tiles) if (!tile.removed) tile.type=faces.get(i++);
    // Guarantee at least one available match by turning two open tiles into a pair.
    if (!faces.isEmpty() && pairs().isEmpty()) {
      // Needs at least two open tiles.
      List<Tile> open = open(); Collections.shuffle(open,rng); Tile one = open.get(0), two = open.get(1);
      List<Tile> peers=new ArrayList<>(); for(Tile t:tiles) if(!t.removed&&t!=one&&t.type==one.type) peers.add(t);
      // Another tile with one's face takes two's face while two takes one's, so the count of each
      // face is unchanged. For example, EAST and RED swap across two tiles, and one and two now
      // match. peers is never empty because faces come in pairs.
      peers.get(rng.nextInt(peers.size())).type=two.type;
      two.type=one.type;
    }
  }
  // Depth-first search for a complete removal order; failed states are remembered in dead.
  private boolean search(Random rng, List<int[]> path, Set<BitSet> dead) {
    if (remaining()==0) return true;
    // The set of removed ids identifies the state, so orders reaching the same state share one
    // dead entry.
    BitSet state=new BitSet(); for(Tile t:tiles) if(t.removed)state.set(t.position.id);
    if(dead.contains(state)) return false;
    List<Tile> open=open(); Collections.shuffle(open,rng);
    for(int i=0;i<open.size();i++) for(int j=i+1;j<open.size();j++){
      Tile a=open.get(i),b=open.get(j); if(a.position.z!=b.position.z) continue;
      a.removed=b.removed=true; path.add(new int[]{a.position.id,b.position.id});
      boolean found=search(rng,path,dead);
      // Flags are restored whether or not the branch succeeded.
      a.removed=b.removed=false;
      if(found) return true;
      path.remove(path.size()-1);
    }
    dead.add(state); return false;
  }
}
