Stage 2 cleared. On to stage 3.
