The enemies broke through. Game over.
