All four stages are defended. You win!
