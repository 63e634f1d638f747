package com.torvato.novusapp;

import unnamed.WormsCanvas;

public final class NearestPointSearch {
    boolean found;
    int nearestX;
    int rowIndex;
    int colIndex;
    int deltaX;
    int deltaY;
    int distSq;
    int bestDistSq;

    /*
     * Searches every active point outside the excluded row for the one closest to
     * (sourceX, sourceY) whose squared distance is still above minDistSq; its x is kept in nearestX.
     */
    public final boolean findNearest(int sourceX, int sourceY, int excludeRow, int minDistSq) {
        // Squared distances of 81154 (255*255 + 127*127) or more are never accepted, so any point
        // that far away counts as not found.
        this.bestDistSq = 255*255 + 127*127;
        this.found = false;
        try {
            for (this.rowIndex = 0; this.rowIndex < WormsCanvas.wormManager.teamCount; this.rowIndex++) {
                if (this.rowIndex != excludeRow) {
                    for (this.colIndex = 0; this.colIndex < WormsCanvas.wormManager.wormsPerTeam; this.colIndex++) {
                        // a negative value in slot 4 marks an inactive point
                        if (WormsCanvas.wormManager.wormGrid[this.rowIndex][this.colIndex][4] >= 0) {
                            this.deltaX = sourceX - WormsCanvas.wormManager.wormGrid[this.rowIndex][this.colIndex][0];
                            this.deltaY = sourceY - WormsCanvas.wormManager.wormGrid[this.rowIndex][this.colIndex][1];
                            this.distSq = this.deltaX * this.deltaX + this.deltaY * this.deltaY;
                            // Both bounds are strict, so a point at exactly minDistSq is skipped,
                            // and on a tie the first point in row-major order is kept.
                            if (this.distSq < this.bestDistSq && this.distSq > minDistSq) {
                                this.bestDistSq = this.distSq;
                                this.found = true;
                                this.nearestX = WormsCanvas.wormManager.wormGrid[this.rowIndex][this.colIndex][0];
                            }
                        }
                    }
                }
            }
        } catch(Exception ee) { ee.printStackTrace();}
        // If the scan throws partway, this reflects only the points checked before the failure.
        return this.found;
    }
}
