/*
 * Runs one timed tile-matching round on a generated Board and keeps all progress in public fields.
 * tap selects a free tile and opens a match window. A second free tile of the same type goes to
 * finishMatch, which removes both tiles, adds the score, tracks the combo and reshuffles a board
 * with no pairs left. tick drains both the round clock and the match window. golden adds two bonus
 * tile types and a family mission, which specialMatch scores on each pair.
 */
package kr.evdevel.moonlittiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import kr.evdevel.moonlittiles.Board.Difficulty;
import kr.evdevel.moonlittiles.Board.Tile;
import kr.evdevel.moonlittiles.Board.TileType;

public final class Game {
public static final int MATCH_ANIMATION_MS = 520;
public Board board;
public long remainingMs;
/**
 * selected is a tile index, or -1 when nothing is selected; combo counts pairs each made within
 * matchSeconds of the previous pair.
 */
public int selected=-1, hintsUsed, hints, shuffles, combo, maxCombo, rearrangements, paidCoins;
public boolean paused, won, lost, rewarded;
public String mode="free"; public long challengeDay; public int stage=-1;
public int dailyBonus, stageBonus;
public int specialScore, crossLayerMatches;
public int[] goldTypes = new int[0], missionFamilies = new int[0];
public int missionStep, goldPairs;
public boolean missionFailed;
public long matchMs, elapsedSincePair;
public Game(long seed, Difficulty d, boolean compact){this(seed,d,compact,false);} Game(long seed, Difficulty d, boolean compact, boolean legacyLayout){board=Board.generate(seed,d,compact,legacyLayout);remainingMs=d.seconds*1000L;hints=d.hints;shuffles=d.shuffles;}
/**
 * The gold types are the first two of the board's distinct types after a shuffle seeded from the
 * board seed, so they are fixed by that seed and the tile order. Each mission step takes the first
 * family in the order 1, 2, 0, 3 that still has pairs; when families 1, 2 and 0 all have pairs,
 * the mission is replaced by 1, 2, 0.
 */
public static Game golden(long seed,Difficulty d,boolean compact){Game g=new Game(seed,d,compact);g.mode="golden";List<Integer> types=new ArrayList<>();for(Tile t:g.board.tiles)if(!types.contains(t.type.ordinal()))types.add(t.type.ordinal());Collections.shuffle(types,new Random(g.board.seed^0x474f4c44L));g.goldTypes=new int[]{types.get(0),types.get(1)};int[] pair=g.familyPairs();g.missionFamilies=new int[3];for(int i=0;i<3;i++){int[] pref={1,2,0,3};for(int f:pref)if(pair[f]>0){g.missionFamilies[i]=f;pair[f]--;break;}} if(g.familyPairs()[1]>0&&g.familyPairs()[2]>0&&g.familyPairs()[0]>0)g.missionFamilies=new int[]{1,2,0}; return g;}
/**
 * Each family spans nine ordinals, and ordinal 27 and above all fall in family 3; familyPairs
 * halves the unremoved counts, so 5 tiles give 2 pairs.
 */
public boolean gold(TileType t){for(int v:goldTypes)if(t.ordinal()==v)return true;return false;} public static int family(TileType t){return Math.min(3,t.ordinal()/9);} int[] familyPairs(){int[] c=new int[4];for(Tile t:board.tiles)if(!t.removed)c[family(t.type)]++;for(int i=0;i<4;i++)c[i]/=2;return c;} public String missionText(){if(missionFamilies.length==0)return "";if(missionFailed)return "연쇄 미션 종료 · 목표 패 소진";if(missionStep==3)return "연쇄 미션 완료!";String[]n={"만패","통패","삭패","자패"};String s="";for(int i=0;i<3;i++)s+=(i==0?"":" → ")+(i<missionStep?"✓":n[missionFamilies[i]]);return s;}
/**
 * Runs after the pair is removed, then checks the outstanding steps against the pairs still on the
 * board. For example, at step 1 of 1, 2, 0 with no family-2 pairs left, the mission fails for
 * good.
 */
void specialMatch(TileType t){if(!mode.equals("golden"))return;int b=0;if(gold(t)){goldPairs++;b+=300*board.difficulty.multiplier;} if(!missionFailed&&missionStep<3&&family(t)==missionFamilies[missionStep]){missionStep++;if(missionStep==3)b+=600*board.difficulty.multiplier;} int[] c=familyPairs();for(int i=missionStep;i<missionFamilies.length;i++)if(--c[missionFamilies[i]]<0)missionFailed=true;specialScore+=b;score+=b;}
public int score;
public void tap(int i){if(paused||won||lost)return;Tile t=board.tile(i);if(!board.free(board.tiles,t))return;if(selected==i){selected=-1;matchMs=0;return;}if(selected>=0&&board.tile(selected).type==t.type){finishMatch(selected,i);return;}if(selected>=0)combo=0;selected=i;matchMs=board.difficulty.matchSeconds*1000L;}
/**
 * The combo bonus stops growing at combo 11; with multiplier 2 and combo 4 the pair scores 200 +
 * 3×40 = 320. When a board has no pairs left, it gets a free reshuffle.
 */
void finishMatch(int a,int b){selected=-1;matchMs=0;if(board.tile(a).position.z!=board.tile(b).position.z)crossLayerMatches++;board.tile(a).removed=true;board.tile(b).removed=true;specialMatch(board.tile(a).type);combo=elapsedSincePair<=board.difficulty.matchSeconds*1000L?combo+1:1;maxCombo=Math.max(maxCombo,combo);elapsedSincePair=0;score+=100*board.difficulty.multiplier+Math.min(combo-1,10)*20*board.difficulty.multiplier;won=board.remaining()==0;if(!won&&board.pairs().isEmpty())shuffle(false);}
public void tick(long ms){if(paused||won||lost)return;remainingMs=Math.max(0,remainingMs-ms);elapsedSincePair+=ms;if(selected>=0){matchMs=Math.max(0,matchMs-ms);if(matchMs==0){selected=-1;combo=0;}}if(remainingMs==0&&!won){lost=true;selected=-1;matchMs=0;}}
/**
 * Stars: one for winning, one for finishing within 75% of the time limit, one for using no hints.
 */
public long targetMs(){return board.difficulty.seconds*750L;} public long playedMs(){return board.difficulty.seconds*1000L-remainingMs;} public int stars(){return won?1+(playedMs()<=targetMs()?1:0)+(hintsUsed==0?1:0):0;}
public int comboCoins(){return (maxCombo>=5?5:0)+(maxCombo>=10?10:0)+(maxCombo>=15?15:0);} public String title(){return mode.equals("golden")?"황금 도전":mode.equals("daily")?"오늘의 도전":mode.equals("journey")?Progress.GARDENS[stage/6]+" · "+(stage+1):"자유 플레이";}
public int[]hint(){if(paused||won||lost||hints==0)return null;List<int[]>p=board.pairs();if(p.isEmpty())return null;hints--;hintsUsed++;return p.get(0);}
/**
 * Multiplication binds before XOR, so each call reseeds with board.seed XOR (counter × constant).
 * Only spent shuffles check paused and the allowance, and only they reset the combo.
 */
public boolean shuffle(boolean spend){if(won||lost||spend&&(paused||shuffles==0))return false;board.reshuffle(board.seed^(++rearrangements)*0x9E3779B97F4A7C15L);if(spend){shuffles--;combo=0;}selected=-1;matchMs=0;return true;} }
