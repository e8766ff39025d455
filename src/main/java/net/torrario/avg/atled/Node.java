/*
 * Binary tree node carrying an expression string and left and right child nodes.
 */
package net.torrario.avg.atled;

class Node {
	String			expression;
	Node			left, right;
}
