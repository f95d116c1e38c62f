Stage 3 cleared. On to the last stage.
