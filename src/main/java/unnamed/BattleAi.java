/*
 * Chooses one AI move per call for a Role on a BattleMap. update switches on the role's aiRoutine
 * to one of seven private routines, and all of them draw their rolls from the one Animator field.
 * Each routine first reads tileMap's edge mask at the role's center point. A zero mask allows at
 * most one short idle walk. A nonzero mask starts a loop that keeps rolling until a walk along a
 * set bit, or an attack, is chosen. Choices reach the Role through setAction, playWalk, playAttack
 * and setFlipped. Routines 3 and 4 also read an Item grid indexed by the row and column tileMap
 * reports.
 */
package unnamed;

public final class BattleAi {

    /**
     * Roll source shared by every routine. Each check draws a fresh value from nextInt(low, high),
     * so how many rolls a call uses depends on which branches it reaches.
     */
    private Animator random;

    public BattleAi() {
        byte[][] aiWeights = new byte[][]{{40, 70, 30, 70}, {40, 60, 30, 40}, {5, 30, 30, 80}, {5, 30, 30, 80}, {5, 30, 30, 80}, {30, 70, 30, 70}};
        // Created once here and reused by every later update call, so all agents that share this
        // BattleAi draw from the same sequence.
        this.random = new Animator();
    }

    /**
     * AI routine 6. Away from flagged tiles the role only wanders now and then. On a
     * flagged tile it keeps rolling until it either attacks toward the defender or walks along an
     * allowed direction.
     */
    private void attackTowardTarget(final Role attacker, final Role defender, final BattleMap tileMap) {
        // The mask is sampled at the role's center, x plus half the width and y plus half the
        // height. For example, position 32,48 with size 16x24 samples the point 40,60. The same
        // center formula appears in every routine below.
        final byte edgeFlags = tileMap.edgeMask(attacker.position.x + (attacker.position.width >> 1), attacker.position.y + (attacker.position.height >> 1));
        // Zero mask: up to four idle rolls run in a fixed order, and the first one below 5 wins
        // and skips the rest. If all four miss, this call leaves the role unchanged.
        if (edgeFlags == 0) {
            if (this.random.nextInt(1, 100) < 5) {
                // Actions 8 and 2 step by tile height and pair with walk animations 1 and 0.
                // Actions 4 and 6 step by tile width, share walk animation 2, and differ only in
                // the flip flag (4 unflipped, 6 flipped). The distance is a whole number of tiles
                // times the size of one tile.
                attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(1, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(0, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(true);
            }
        } else {
            // Flagged tile: the call returns only after some branch has set an attack or a walk
            // and raised moved. A pass where every roll misses just goes round again.
            boolean moved = false;
            while (!moved) {
                // An attack needs a roll below 15 and a positive currentCount. With currentCount
                // at zero, every pass goes straight to the walk checks.
                if (this.random.nextInt(1, 100) < 15 && attacker.currentCount > 0) {
                    // Both roles are mapped to grid cells from their centers, so a role that
                    // straddles a tile border counts as standing on the tile under its middle.
                    final short attackerColumn = tileMap.toColumn(attacker.position.x + (attacker.position.width >> 1));
                    final short attackerRow = tileMap.toRow(attacker.position.y + (attacker.position.height >> 1));
                    final short defenderColumn = tileMap.toColumn(defender.position.x + (defender.position.width >> 1));
                    final short defenderRow = tileMap.toRow(defender.position.y + (defender.position.height >> 1));
                    // A roll below 50 picks a side attack, faced by column. Otherwise the attack
                    // is vertical, faced by row.
                    if (this.random.nextInt(1, 100) < 50) {
                        // Equal columns count as the defender being on the flipped side. For
                        // example, attacker column 2 and defender column 5 give side animation 2
                        // flipped, the same flip an action 6 walk uses.
                        if (attackerColumn <= defenderColumn) {
                            attacker.playAttack(2, false);
                            attacker.setFlipped(true);
                        } else {
                            attacker.playAttack(2, false);
                            attacker.setFlipped(false);
                        }
                    } else {
                        // Animation 1 is used when the attacker's row is larger than the
                        // defender's, else 0, matching walk animation 1 for action 8 and 0 for
                        // action 2. For example, attacker row 6 and defender row 3 give animation
                        // 1.
                        attacker.playAttack(attackerRow > defenderRow ? 1 : 0, false);
                        attacker.setFlipped(false);
                    }
                    moved = true;
                } else {
                    // The walk checks run in the order 8, 4, 2, 1 and do not exclude each other.
                    // If several fire in one pass, their setAction and playWalk calls reach the
                    // role one after another. Distances here come from nextInt(3, 8) rather than
                    // the nextInt(1, 4) used elsewhere.
                    if ((edgeFlags & 8) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(3, 8));
                        attacker.playWalk(1, false);
                        moved = true;
                    }

                    // The roll is only drawn when the bit is set, because && stops before it when
                    // the bit is clear.
                    if ((edgeFlags & 4) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(3, 8));
                        attacker.playWalk(2, false);
                        attacker.setFlipped(false);
                        moved = true;
                    }

                    if ((edgeFlags & 2) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(3, 8));
                        attacker.playWalk(0, false);
                        moved = true;
                    }

                    // Bit 1 maps to action 6, not action 1, and to the flipped side walk.
                    if ((edgeFlags & 1) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(3, 8));
                        attacker.playWalk(2, false);
                        attacker.setFlipped(true);
                        moved = true;
                    }
                }
            }
        }

    }

    /**
     * AI routine 1: wandering only. It uses the same idle rolls as the other routines. On
     * a flagged tile it loops until one allowed direction fires.
     */
    private void wander(final Role attacker, final BattleMap tileMap) {
        // The center-point sample is the same as in routine 6. The routine never reads another
        // role, so it works the same whatever the target is.
        final byte edgeFlags = tileMap.edgeMask(attacker.position.x + (attacker.position.width >> 1), attacker.position.y + (attacker.position.height >> 1));
        // Same idle cascade as routine 6: at most one of the four rolls below 5 acts, and if none
        // hits the role is left as it was.
        if (edgeFlags == 0) {
            if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(1, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(0, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(true);
            }
        } else {
            // This routine has no attack option. The loop exits only through one of the four walks
            // gated by mask bits, each walking nextInt(1, 4) tiles.
            boolean moved = false;
            while (!moved) {
                // If several bits fire in one pass, their calls are applied in the order 8, 4, 2,
                // 1, each after the one before.
                if ((edgeFlags & 8) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte)8, tileMap.tileHeight * this.random.nextInt(1, 4));
                    attacker.playWalk(1, false);
                    moved = true;
                }

                if ((edgeFlags & 4) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte)4, tileMap.tileWidth * this.random.nextInt(1, 4));
                    attacker.playWalk(2, false);
                    attacker.setFlipped(false);
                    moved = true;
                }

                if ((edgeFlags & 2) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte)2, tileMap.tileHeight * this.random.nextInt(1, 4));
                    attacker.playWalk(0, false);
                    moved = true;
                }

                if ((edgeFlags & 1) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte)6, tileMap.tileWidth * this.random.nextInt(1, 4));
                    attacker.playWalk(2, false);
                    attacker.setFlipped(true);
                    moved = true;
                }
            }
        }

    }

    /**
     * AI routine 3. On a flagged tile it either walks or tries to strike an adjacent cell
     * whose actor has mode 1, clearing the matching tile in tileMap.
     */
    private void attackAndDestroy(final Role attacker, final BattleMap tileMap, final Item[][] actorGrid) {
        // The same center point also gives the row and column used further down to index
        // actorGrid.
        final byte edgeFlags = tileMap.edgeMask(attacker.position.x + (attacker.position.width >> 1), attacker.position.y + (attacker.position.height >> 1));
        if (edgeFlags == 0) {
            if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(1, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(0, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(true);
            }
        } else {
            boolean moved = false;
            while (!moved) {
                // Each pass splits on a roll below 50. It either tries the walk checks, or a
                // further roll below 20 opens a strike attempt. A pass that does neither loops
                // again.
                if (this.random.nextInt(1, 100) < 50) {
                    if ((edgeFlags & 8) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                        attacker.playWalk(1, false);
                        moved = true;
                    }

                    if ((edgeFlags & 4) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                        attacker.playWalk(2, false);
                        attacker.setFlipped(false);
                        moved = true;
                    }

                    if ((edgeFlags & 2) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                        attacker.playWalk(0, false);
                        moved = true;
                    }

                    if ((edgeFlags & 1) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                        attacker.playWalk(2, false);
                        attacker.setFlipped(true);
                        moved = true;
                    }
                } else if (this.random.nextInt(1, 100) < 20) {
                    final int attackerColumn = tileMap.toColumn(attacker.position.x + (attacker.position.width >> 1));
                    final int attackerRow = tileMap.toRow(attacker.position.y + (attacker.position.height >> 1));
                    // The strike direction comes from cascading rolls below 20: below, then left,
                    // then right, with above as the fallback. Only the chosen neighbour is
                    // checked, so a failed check just ends the pass.
                    if (this.random.nextInt(1, 100) < 20) {
                        // The cell below is row + 1. For example, an attacker at row 3, column 5
                        // reads actorGrid[4][5], and only a non-null Item there with mode 1
                        // triggers the strike.
                        if (attackerRow + 1 < actorGrid.length && actorGrid[attackerRow + 1][attackerColumn] != null && actorGrid[attackerRow + 1][attackerColumn].mode == 1) {
                            attacker.setAction((byte) 2, tileMap.tileHeight);
                            // The strike clears the matching cell in tileMap.tiles, not in
                            // actorGrid. It also sets a one-tile action 2 toward that cell and
                            // plays attack animation 0.
                            tileMap.tiles[attackerRow + 1][attackerColumn] = null;
                            attacker.playAttack(0, false);
                            moved = true;
                        }
                    } else if (this.random.nextInt(1, 100) < 20) {
                        // Left neighbour at column - 1: action 4 with the unflipped side attack,
                        // the same pairing the walks use.
                        if (attackerColumn - 1 >= 0 && actorGrid[attackerRow][attackerColumn - 1] != null && actorGrid[attackerRow][attackerColumn - 1].mode == 1) {
                            attacker.setAction((byte) 4, tileMap.tileWidth);
                            tileMap.tiles[attackerRow][attackerColumn - 1] = null;
                            attacker.playAttack(2, false);
                            attacker.setFlipped(false);
                            moved = true;
                        }
                    } else if (this.random.nextInt(1, 100) < 20) {
                        // Right neighbour at column + 1: actorGrid[0].length serves as the column
                        // count, and the strike uses action 6 with the flipped side attack.
                        if (attackerColumn + 1 < actorGrid[0].length && actorGrid[attackerRow][attackerColumn + 1] != null && actorGrid[attackerRow][attackerColumn + 1].mode == 1) {
                            attacker.setAction((byte) 6, tileMap.tileWidth);
                            tileMap.tiles[attackerRow][attackerColumn + 1] = null;
                            attacker.playAttack(2, false);
                            attacker.setFlipped(true);
                            moved = true;
                        }
                    } else if (attackerRow - 1 >= 0 && actorGrid[attackerRow - 1][attackerColumn] != null && actorGrid[attackerRow - 1][attackerColumn].mode == 1) {
                        attacker.setAction((byte) 8, tileMap.tileHeight);
                        tileMap.tiles[attackerRow - 1][attackerColumn] = null;
                        attacker.playAttack(1, false);
                        moved = true;
                    }
                }
            }
        }

    }

    /**
     * AI routine 2. It works like wander, but it may change its step size and uses a
     * second set of walk animations when minStep is high.
     */
    private void wanderChangingStep(final Role attacker, final BattleMap tileMap) {
        final byte edgeFlags = tileMap.edgeMask(attacker.position.x + (attacker.position.width >> 1), attacker.position.y + (attacker.position.height >> 1));
        // Before any movement, a roll below 5 redraws the move step. This happens whether or not
        // the mask is zero, so an idle call can still change the step.
        if (this.random.nextInt(1, 100) < 5) {
            // The upper bound is read from the role's maxStep on every call.
            attacker.setMoveStep(this.random.nextInt(1, attacker.maxStep));
        }

        // The idle walks here always keep the base animations 0, 1 and 2, whatever minStep is.
        if (edgeFlags == 0) {
            if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(1, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(0, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(true);
            }
        } else {
            boolean moved = false;
            while (!moved) {
                if ((edgeFlags & 8) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                    // A minStep of 3 or more swaps in walk animations 4, 5 and 3 for 1, 2 and 0.
                    // The test reads minStep, not the step drawn above.
                    attacker.playWalk(attacker.minStep >= 3 ? 4 : 1, false);
                    moved = true;
                }

                if ((edgeFlags & 4) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                    // Both side walks share animation 5 in the alternate set, just as they share 2
                    // in the base set, and the flip still tells them apart.
                    attacker.playWalk(attacker.minStep >= 3 ? 5 : 2, false);
                    attacker.setFlipped(false);
                    moved = true;
                }

                if ((edgeFlags & 2) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                    attacker.playWalk(attacker.minStep >= 3 ? 3 : 0, false);
                    moved = true;
                }

                if ((edgeFlags & 1) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                    attacker.playWalk(attacker.minStep >= 3 ? 5 : 2, false);
                    attacker.setFlipped(true);
                    moved = true;
                }
            }
        }

    }

    /**
     * AI routine 4. On a flagged tile it either walks or attacks. An attack needs a live
     * currentCount, an empty own cell and few tiles counting down.
     */
    private void attackWithClearing(final Role attacker, final BattleMap tileMap, final Item[][] actorGrid) {
        final byte edgeFlags = tileMap.edgeMask(attacker.position.x + (attacker.position.width >> 1), attacker.position.y + (attacker.position.height >> 1));
        if (edgeFlags == 0) {
            if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(1, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(0, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(true);
            }
        } else {
            boolean moved = false;
            while (!moved) {
                // Each pass: a roll below 50 tries the walks. Otherwise a roll below 5 with a
                // positive currentCount tries an attack, and any other outcome loops again.
                if (this.random.nextInt(1, 100) < 50) {
                    if ((edgeFlags & 8) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                        attacker.playWalk(1, false);
                        moved = true;
                    }

                    if ((edgeFlags & 4) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                        attacker.playWalk(2, false);
                        attacker.setFlipped(false);
                        moved = true;
                    }

                    if ((edgeFlags & 2) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                        attacker.playWalk(0, false);
                        moved = true;
                    }

                    if ((edgeFlags & 1) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                        attacker.playWalk(2, false);
                        attacker.setFlipped(true);
                        moved = true;
                    }
                } else if (this.random.nextInt(1, 100) < 5 && attacker.currentCount > 0) {
                    final short attackerColumn = tileMap.toColumn(attacker.position.x + (attacker.position.width >> 1));
                    final short attackerRow = tileMap.toRow(attacker.position.y + (attacker.position.height >> 1));
                    // The attack path runs only when the attacker's own cell in actorGrid is
                    // empty. Otherwise the pass ends without acting.
                    if (actorGrid[attackerRow][attackerColumn] == null) {
                        int activeCount;
                        int row;
                        int column;
                        // Each direction only fires while fewer than a quarter of the tiles are counting down
                        if (this.random.nextInt(1, 100) < 20) {
                            activeCount = 0;

                            // Counts the tiles whose countdown is above zero, over tiles.length
                            // rows and tiles[0].length columns. Null cells are skipped.
                            for (row = 0; row < tileMap.tiles.length; ++row) {
                                for (column = 0; column < tileMap.tiles[0].length; ++column) {
                                    if (tileMap.tiles[row][column] != null && tileMap.tiles[row][column].countdown > 0) {
                                        ++activeCount;
                                        // The running count is narrowed to short after each
                                        // increment.
                                        activeCount = (short) activeCount;
                                    }
                                }
                            }

                            // The limit uses the columns and rows fields, not the array sizes. For
                            // example, 10 columns by 8 rows give 80, so 19 active tiles allow the
                            // attack (76 < 80) but 20 do not (80 is not below 80).
                            if (activeCount * 4 < tileMap.columns * tileMap.rows) {
                                // No setFlipped call follows here, so the role keeps whatever flip
                                // it already had.
                                attacker.playAttack(0, false);
                                // When the limit blocks the attack, moved stays false and the loop
                                // rolls again.
                                moved = true;
                            }
                        } else if (this.random.nextInt(1, 100) < 20) {
                            activeCount = 0;

                            for (row = 0; row < tileMap.tiles.length; ++row) {
                                for (column = 0; column < tileMap.tiles[0].length; ++column) {
                                    if (tileMap.tiles[row][column] != null && tileMap.tiles[row][column].countdown > 0) {
                                        ++activeCount;
                                        activeCount = (short) activeCount;
                                    }
                                }
                            }

                            if (activeCount * 4 < tileMap.columns * tileMap.rows) {
                                attacker.playAttack(2, false);
                                attacker.setFlipped(false);
                                moved = true;
                            }
                        } else if (this.random.nextInt(1, 100) < 20) {
                            activeCount = 0;

                            for (row = 0; row < tileMap.tiles.length; ++row) {
                                for (column = 0; column < tileMap.tiles[0].length; ++column) {
                                    if (tileMap.tiles[row][column] != null && tileMap.tiles[row][column].countdown > 0) {
                                        ++activeCount;
                                        activeCount = (short) activeCount;
                                    }
                                }
                            }

                            if (activeCount * 4 < tileMap.columns * tileMap.rows) {
                                attacker.playAttack(2, false);
                                attacker.setFlipped(true);
                                moved = true;
                            }
                        } else {
                            activeCount = 0;

                            for (row = 0; row < tileMap.tiles.length; ++row) {
                                for (column = 0; column < tileMap.tiles[0].length; ++column) {
                                    if (tileMap.tiles[row][column] != null && tileMap.tiles[row][column].countdown > 0) {
                                        ++activeCount;
                                        activeCount = (short) activeCount;
                                    }
                                }
                            }

                            if (activeCount * 4 < tileMap.columns * tileMap.rows) {
                                // The fallback direction also leaves the flip as it was.
                                attacker.playAttack(1, false);
                                moved = true;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * AI routine 5. It matches wanderChangingStep, except the step-size change is
     * tried on a roll below 10 instead of 5.
     */
    private void wanderChangingStepOften(final Role attacker, final BattleMap tileMap) {
        final byte edgeFlags = tileMap.edgeMask(attacker.position.x + (attacker.position.width >> 1), attacker.position.y + (attacker.position.height >> 1));
        // The step redraw uses the same nextInt(1, maxStep) draw as routine 2 and also runs before
        // the mask is checked.
        if (this.random.nextInt(1, 100) < 10) {
            attacker.setMoveStep(this.random.nextInt(1, attacker.maxStep));
        }

        if (edgeFlags == 0) {
            if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(1, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(0, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(true);
            }
        } else {
            boolean moved = false;
            while (!moved) {
                if ((edgeFlags & 8) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                    // The minStep switch between animation sets works as in routine 2.
                    attacker.playWalk(attacker.minStep >= 3 ? 4 : 1, false);
                    moved = true;
                }

                if ((edgeFlags & 4) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                    attacker.playWalk(attacker.minStep >= 3 ? 5 : 2, false);
                    attacker.setFlipped(false);
                    moved = true;
                }

                if ((edgeFlags & 2) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                    attacker.playWalk(attacker.minStep >= 3 ? 3 : 0, false);
                    moved = true;
                }

                if ((edgeFlags & 1) != 0 && this.random.nextInt(1, 100) < 10) {
                    attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                    attacker.playWalk(attacker.minStep >= 3 ? 5 : 2, false);
                    attacker.setFlipped(true);
                    moved = true;
                }
            }
        }

    }

    /**
     * AI routine 7. On a flagged tile it either strikes in place toward a random facing,
     * with no target check, or walks along an allowed direction.
     */
    private void attackPatrol(Role attacker, BattleMap tileMap) {
        // The mask drives only the choice between idle and looping. In-place strikes below never
        // look at neighbours or at a target.
        byte edgeMask = tileMap.edgeMask(attacker.position.x + (attacker.position.width >> 1), attacker.position.y + (attacker.position.height >> 1));
        if (edgeMask == 0) {
            if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(1, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                attacker.playWalk(0, false);
            } else if (this.random.nextInt(1, 100) < 5) {
                attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                attacker.playWalk(2, false);
                attacker.setFlipped(true);
            }
        } else {
            // looking does the job that moved does in the other routines: the loop runs until it
            // turns true.
            boolean looking = false;
            while (!looking) {
                // A roll below 10 strikes in place. The facing comes from cascading rolls below
                // 20: flipped side, then unflipped side, then animation 0, with animation 1 as the
                // fallback. Every choice ends the loop.
                if (this.random.nextInt(1, 100) < 10) {
                    if (this.random.nextInt(1, 100) < 20) {
                        attacker.playAttack(2, false);
                        attacker.setFlipped(true);
                        looking = true;
                    } else if (this.random.nextInt(1, 100) < 20) {
                        attacker.playAttack(2, false);
                        attacker.setFlipped(false);
                        looking = true;
                    } else if (this.random.nextInt(1, 100) < 20) {
                        attacker.playAttack(0, false);
                        attacker.setFlipped(false);
                        looking = true;
                    } else {
                        // Reached when all three facing rolls miss, so this branch fires on every
                        // strike pass those rolls leave over.
                        attacker.playAttack(1, false);
                        attacker.setFlipped(false);
                        looking = true;
                    }
                } else {
                    // Otherwise the bit-gated walks of routine 1 follow, each walking nextInt(1,
                    // 4) tiles.
                    if ((edgeMask & 8) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 8, tileMap.tileHeight * this.random.nextInt(1, 4));
                        attacker.playWalk(1, false);
                        looking = true;
                    }

                    if ((edgeMask & 4) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 4, tileMap.tileWidth * this.random.nextInt(1, 4));
                        attacker.playWalk(2, false);
                        attacker.setFlipped(false);
                        looking = true;
                    }

                    if ((edgeMask & 2) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 2, tileMap.tileHeight * this.random.nextInt(1, 4));
                        attacker.playWalk(0, false);
                        looking = true;
                    }

                    if ((edgeMask & 1) != 0 && this.random.nextInt(1, 100) < 10) {
                        attacker.setAction((byte) 6, tileMap.tileWidth * this.random.nextInt(1, 4));
                        attacker.playWalk(2, false);
                        attacker.setFlipped(true);
                        looking = true;
                    }
                }
            }
        }
    }

    /**
     * Runs one decision for the agent only when autoPlay is set. Only routine 6 reads target, and
     * only routines 3 and 4 read grid. Any routine outside 1 to 7 does nothing.
     */
    public final void update(Role agent, Role target, BattleMap tileMap, Item[][] grid) {
        // With autoPlay false, none of the roles, the map or the grid is touched, and no rolls are
        // drawn.
        if (agent.autoPlay) {
            switch (agent.aiRoutine) {
                case 1:
                    this.wander(agent, tileMap);
                    break;
                case 2:
                    this.wanderChangingStep(agent, tileMap);
                    break;
                case 3:
                    // Routines 3 and 4 index grid directly with the row and column tileMap gives
                    // for the agent's center, so grid's shape has to cover those cells.
                    this.attackAndDestroy(agent, tileMap, grid);
                    break;
                case 4:
                    this.attackWithClearing(agent, tileMap, grid);
                    break;
                case 5:
                    this.wanderChangingStepOften(agent, tileMap);
                    break;
                case 6:
                    this.attackTowardTarget(agent, target, tileMap);
                    break;
                case 7:
                    this.attackPatrol(agent, tileMap);
                    break;
                default:
                    break;
            }
        }

    }
}
