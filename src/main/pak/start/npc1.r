img=n1.png
width=16
height=16
animateKind=1
